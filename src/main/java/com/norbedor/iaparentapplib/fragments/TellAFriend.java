package com.norbedor.iaparentapplib.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.sharing.providers.EmailShareable;
import com.norbedor.iaparentapplib.sharing.providers.EmailSharing;

import java.io.File;

/**
 * Tell-a-friend screen: its button shares a note about the app by email.
 */
public class TellAFriend extends FragmentTitle
	implements View.OnClickListener, EmailShareable {

	@Override
	public Spanned getBody() {
		return Html.fromHtml(getString(R.string.LIB_tell_a_friend_body, getString(R.string.app_name)));
	}

	@Override
	public File getImageFile() {
		return null;
	}

	@Override
	public String getSubject() {
		return getString(R.string.LIB_tell_a_friend_subject);
	}

	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.tell_a_friend_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		new EmailSharing(getActivity()).share(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lib_tell_a_friend, container, false);
	}

}
