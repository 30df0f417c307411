// Replacement for the HListView library's AdapterView (no registry serves the library):
// the base of a horizontal list, holding its item-click listener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * In this stub the base is a HorizontalScrollView, whereas the library's AdapterView extends
 * ViewGroup.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView
{
	public interface OnItemClickListener
	{
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	protected OnItemClickListener mOnItemClickListener;

	public AdapterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);
}
