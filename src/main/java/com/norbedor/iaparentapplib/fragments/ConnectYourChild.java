/*
 * Handles the three buttons of the connect screen through one click listener, registered in
 * onActivityCreated once the layout from onCreateView exists. Button 1 goes to the login flow,
 * button 2 to the profile through the transition manager, and button 3 to the game helper.
 */
package com.norbedor.iaparentapplib.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;

/**
 * Connect screen: one button signs in, another opens the profile, and the third returns to the
 * child's game to sign in there.
 */
public class ConnectYourChild extends FragmentTitle
	implements View.OnClickListener {

	/**
	 * Builds a one-button dialog; the button has no listener, so pressing it only dismisses the
	 * dialog.
	 */
	private void showAlreadyLoggedIn() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setMessage(getActivity().getString(R.string.LIB_connect_logged_in_alert));
		alertBuilder.setPositiveButton(getActivity().getString(R.string.LIB_connect_logged_in_positive), null);
		alertBuilder.show();
	}

	private void signIn() {
		LoginManager lm = LoginManager.getInstance();
		// Login starts only when the manager reports no signed-in user; otherwise the user is told
		// they are already signed in.
		if (lm.isLoggedIn()) {
			showAlreadyLoggedIn();
		} else {
			lm.login();
		}
	}

	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    getView().findViewById(R.id.connect_btn_1).setOnClickListener(this);
	    getView().findViewById(R.id.connect_btn_2).setOnClickListener(this);
	    getView().findViewById(R.id.connect_btn_3).setOnClickListener(this);
    }

	@Override
    public void onClick(View v) {
		// Any other view id falls through with no action.
		int viewId = v.getId();
		if (viewId == R.id.connect_btn_1) {
			signIn();
		} else if (viewId == R.id.connect_btn_2) {
			TransitionManager.getInstance().goToProfile(getActivity());
		} else if (viewId == R.id.connect_btn_3) {
			PPAppHelper.ReturnToGame();
		}
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lib_connect_your_child, container, false);
		return view;
    }

}
