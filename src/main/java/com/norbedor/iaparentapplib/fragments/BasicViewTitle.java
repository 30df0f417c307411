/*
 * Inflates the layout id passed in the arguments under INTENT_LAYOUT_ID, as BasicView does, but
 * extends FragmentTitle so the title bar is updated from those same arguments.
 */
package com.norbedor.iaparentapplib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.MainActivityLib;

public class BasicViewTitle extends FragmentTitle {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Bundle b = getArguments();
		View view = inflater.inflate(b.getInt(MainActivityLib.INTENT_LAYOUT_ID), container, false);
		return view;
	}

}
