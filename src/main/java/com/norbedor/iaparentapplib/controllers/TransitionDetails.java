/*
 * Packs a navigation target into a Bundle: the fragment class name, page name, close-button flag
 * and clear-back-stack flag. The constructors chain down to the four-argument one, with defaults
 * of no back-stack clearing and a shown close button. The layout constructor targets
 * BasicViewTitle and adds the layout id.
 */
package com.norbedor.iaparentapplib.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.fragments.BasicViewTitle;

public class TransitionDetails
{
	private Bundle m_bundle;

	public TransitionDetails(String pageName, int layout)
	{
		this(pageName, BasicViewTitle.class);
		// The chained constructor has already built the bundle, so the layout id is added on top
		// of its keys.
		m_bundle.putInt(MainActivityLib.INTENT_LAYOUT_ID, layout);
	}

	public TransitionDetails(String pageName, Class<? extends Fragment> nextFragmentClass)
	{
		this(pageName, nextFragmentClass, false);
	}

	public TransitionDetails(String pageName, Class<? extends Fragment> nextFragmentClass, Boolean clearBackStack)
	{
		this(pageName, nextFragmentClass, clearBackStack, true);
	}

	public TransitionDetails(String pageName, Class<? extends Fragment> nextFragmentClass, Boolean clearBackStack, Boolean showClose)
	{
		m_bundle = new Bundle();
		m_bundle.putString(MainActivityLib.INTENT_NEXT_FRAG_ID, nextFragmentClass.getName());
		m_bundle.putString(MainActivityLib.INTENT_PAGE_NAME, pageName);
		m_bundle.putBoolean(MainActivityLib.INTENT_SHOW_CLOSE, showClose);
		m_bundle.putBoolean(MainActivityLib.INTENT_CLEAR_BACKSTACK, clearBackStack);
	}

	/**
	 *  Returns pre-populated bundle to add more params to (like layout)
	 */
	public Bundle getBundle()
	{
		// Returns the held bundle itself, so anything the caller adds is part of this object's
		// details.
		return m_bundle;
	}
}
