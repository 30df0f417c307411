package com.norbedor.iaparentapplib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;

/**
 * Rate screen: its button opens this app's page in the store.
 */
public class RateThisApp extends FragmentTitle
	implements View.OnClickListener {

	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.rate_this_app_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		PlatformInterface_JNI.openUrl("market://details?id=" + getActivity().getPackageName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lib_rate_this_app, container, false);
	}

}
