/*
 * Shows a screen that plays a video bundled as a raw resource of the app. onCreateView inflates
 * the layout, and onActivityCreated, which runs after it, finds the video view, points it at the
 * resource and turns looping off.
 */
package com.norbedor.iaparentapplib.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.ui.VideoTextureView;

public class AboutUs extends FragmentTitle {

	private VideoTextureView m_videoView;

	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_videoView = (VideoTextureView) getView().findViewById(R.id.about_us_video);
		try {
			Uri videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.lib_about_us);
			Log.d("AboutUs", "videoUri = "+ videoUri.toString());
			m_videoView.setSource(videoUri);
		} catch (Exception e) {
			// A failure is only logged; the view is still set not to loop and still given focus
			// below.
			Log.d("About_Us", "Video Load Exception");
		}
		m_videoView.setLooping(false);

		m_videoView.requestFocus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                     Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lib_about_us, container, false);
		return view;
	}

}
