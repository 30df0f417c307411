package com.norbedor.iaparentapplib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;

/**
 * Support screen: a web page, like the terms and privacy pages.
 */
public class Support extends FragmentTitle {

	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lib_support, container, false);
	}

}
