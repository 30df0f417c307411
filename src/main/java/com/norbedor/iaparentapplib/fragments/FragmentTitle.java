/*
 * Base class for screens that share the activity's title bar and background. The title bar is
 * refreshed from the fragment's arguments when the activity is created, and fragmentShown, called
 * from outside, refreshes it again and resets the background.
 */
package com.norbedor.iaparentapplib.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.ui.TitleBar;

public abstract class FragmentTitle extends Fragment {

	public void fragmentShown() {
		updateTitleBar();
		setBackground();
	}

	
	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		// Needs the activity layout to contain the title bar; if it is missing, tb.update fails.
		updateTitleBar();
	}
	
	protected void setBackground() {
		View backgroundLayout = getActivity().findViewById(R.id.fragment_container);
		Drawable backgroundImage = getActivity().getResources().getDrawable(R.drawable.lib_background);
		// Replaces the container's background with lib_background each time, overwriting any
		// background set by an earlier fragment.
		backgroundLayout.setBackgroundDrawable(backgroundImage);		
	}
	
	protected void updateTitleBar() {
		TitleBar tb = (TitleBar) getActivity().findViewById(R.id.title_bar);
		tb.update(getArguments());		
	}

	/**
	 * For callers that take the title from a bundle other than the fragment arguments.
	 */
	protected void updateTitleBar(Bundle data) {
		TitleBar tb = (TitleBar) getActivity().findViewById(R.id.title_bar);
		tb.update(data);		
	}

	/**
	 * Does nothing here; a subclass may override it to react to a bundle.
	 */
	public void updateView(Bundle b) { /* no-op */ }

}
