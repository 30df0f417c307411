// Replacement for the HListView library's AbsHListView (no registry serves the library):
// it reports scrolling to its scroll listener, with the library's scroll states.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter>
{
	public interface OnScrollListener
	{
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	protected OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public AbsHListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusableInTouchMode(true);
	}

	public void setOnScrollListener(OnScrollListener listener)
	{
		mOnScrollListener = listener;
	}

	public abstract int getFirstVisiblePosition();

	public abstract int getLastVisiblePosition();

	protected abstract int getItemCount();

	private void setScrollState(int state)
	{
		if (state != mScrollState)
		{
			mScrollState = state;
			if (mOnScrollListener != null)
			{
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = super.onTouchEvent(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
				setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
				{
					// The stub reports FLING and then IDLE on the next pass of the message queue,
					// however fast the touch ended; the library reports IDLE only once a fling
					// stops.
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					post(new Runnable()
					{
						@Override
						public void run()
						{
							setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
						}
					});
				}
				break;
		}
		return handled;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null)
		{
			int first = getFirstVisiblePosition();
			mOnScrollListener.onScroll(this, first, getLastVisiblePosition() - first + 1, getItemCount());
		}
	}
}
