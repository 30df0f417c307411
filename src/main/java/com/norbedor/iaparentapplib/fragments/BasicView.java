/*
 * Inflates whatever layout id the caller stores in the arguments under INTENT_LAYOUT_ID, so one
 * fragment class serves many static screens.
 */
package com.norbedor.iaparentapplib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.MainActivityLib;

public class BasicView extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Arguments must be set before the fragment is shown; a null bundle fails here.
		Bundle b = getArguments();
		View view = inflater.inflate(b.getInt(MainActivityLib.INTENT_LAYOUT_ID), container, false);
		return view;
	}

}
