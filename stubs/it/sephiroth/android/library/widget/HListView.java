// Replacement for the HListView library's HListView (no registry serves the library):
// a horizontal list that shows every item of its adapter in a row and scrolls through them.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AbsHListView
{
	private final LinearLayout mItems;
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			populate();
		}
	};

	public HListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mItems = new LinearLayout(context);
		mItems.setOrientation(LinearLayout.HORIZONTAL);
		addView(mItems, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
		{
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null)
		{
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	private void populate()
	{
		mItems.removeAllViews();
		for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++)
		{
			// Every item is built at once with no view to reuse, whereas the library's HListView
			// recycles views and builds only those on screen.
			final View item = mAdapter.getView(i, null, mItems);
			if (item.getParent() instanceof ViewGroup)
			{
				((ViewGroup) item.getParent()).removeView(item);
			}
			final int position = i;
			item.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (mOnItemClickListener != null)
					{
						mOnItemClickListener.onItemClick(HListView.this, item, position, mAdapter.getItemId(position));
					}
				}
			});
			mItems.addView(item);
		}
	}

	@Override
	protected int getItemCount()
	{
		return mItems.getChildCount();
	}

	@Override
	public int getFirstVisiblePosition()
	{
		for (int i = 0; i < mItems.getChildCount(); i++)
		{
			if (mItems.getChildAt(i).getRight() > getScrollX())
			{
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getLastVisiblePosition()
	{
		for (int i = mItems.getChildCount() - 1; i >= 0; i--)
		{
			if (mItems.getChildAt(i).getLeft() < getScrollX() + getWidth())
			{
				return i;
			}
		}
		return mItems.getChildCount() - 1;
	}

	/** Scrolls so that the item at position starts offset pixels from the left edge. */
	public void smoothScrollToPositionFromLeft(int position, int offset)
	{
		if (position >= 0 && position < mItems.getChildCount())
		{
			smoothScrollTo(mItems.getChildAt(position).getLeft() - offset, 0);
		}
	}
}
