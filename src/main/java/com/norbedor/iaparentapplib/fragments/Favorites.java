/*
 * Shows the user's favourites in two grid sections, parent items under the news header and child
 * activities under the child header. Both lists come from the native data manager and are split on
 * IsChildActivity. The sections are filled when the activity is created and filled again whenever
 * a logged-in event arrives, until the view is destroyed.
 */
package com.norbedor.iaparentapplib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.ui.adapter.ActivityGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.grid.ActivityGridSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Favorites extends FragmentTitle implements EventListener{

	/**
	 * Keeps only items whose IsChildActivity is true, in their original order; getParentFavourites
	 * keeps the rest, so each item lands in exactly one of the two lists.
	 */
	private List<Activity> getChildFavourites(Activity[] args) {
		List<Activity> activityList = Arrays.asList(args);
		List<Activity> childActivities = new ArrayList<Activity>();
		for(Activity act : activityList) {
			if (act.IsChildActivity()) {
				childActivities.add(act);
			}
		}
		return childActivities;
	}
	
	private List<Activity> getParentFavourites(Activity[] args) {
		List<Activity> activityList = Arrays.asList(args);
		List<Activity> parentalActivities = new ArrayList<Activity>();
		for(Activity act : activityList) {
			if (!act.IsChildActivity()) {
				parentalActivities.add(act);
			}
		}
		return parentalActivities;
	}
	
	private void updateFavourites() {
		// GetFavourites is called once per section, so the two lists come from separate calls
		// rather than one shared array.
		List<Activity> articleList = getParentFavourites(DataManagerJNI.GetFavourites());
		ActivityGridSectionAdapter articleAdapter = new ActivityGridSectionAdapter(articleList);
		Context context = getActivity();
		// Sections are looked up among the whole activity's views, not only this fragment's view;
		// each refresh gives them a new adapter.
		ActivityGridSection articleSection = (ActivityGridSection) getActivity().findViewById(R.id.favorites_news);
		articleSection.setContent(context.getString(R.string.LIB_favorite_news_feed_header), 
						context.getString(R.string.LIB_favorite_news_feed_empty), 
						articleAdapter);
		
		List<Activity> childActivityList = getChildFavourites(DataManagerJNI.GetFavourites());
		ActivityGridSectionAdapter contentAdapter = new ActivityGridSectionAdapter(childActivityList);
		ActivityGridSection contentSection = (ActivityGridSection) getActivity().findViewById(R.id.favorites_child);
		contentSection.setContent(context.getString(R.string.LIB_favorite_child_activity_header), 
						context.getString(R.string.LIB_favorite_child_activity_empty), 
						contentAdapter);
	}
	
	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void handleEvent(String name, Map<String, String> data) {
		// Other event names are ignored; this listener is registered only for EVT_LoggedIn.
		if (name.equals(DataManager.EVT_LoggedIn)) {
			updateFavourites();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		updateFavourites();
		
		DataManager dm = DataManager.getInstance();
		// Registered after the first fill and removed in onDestroyView, so later logins do not
		// refresh a fragment that has no view.
		dm.addListener(DataManager.EVT_LoggedIn, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lib_favorites, container, false);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		DataManager dm = DataManager.getInstance();
		dm.removeListener(DataManager.EVT_LoggedIn, this);
	}

}
