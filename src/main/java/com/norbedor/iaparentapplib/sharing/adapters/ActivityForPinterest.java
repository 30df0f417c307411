/*
 * Supplies a Pinterest pin with the image URL, description and source URL of a non-child model
 * Activity. The description is prefixed with a message from string resources.
 */
package com.norbedor.iaparentapplib.sharing.adapters;

import android.content.res.Resources;
import android.util.Log;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.sharing.providers.Pinable;

/**
 * An implementation of {@link Pinable} that allows an Activity's data to be posted
 * to Pinterest.
 */

public class ActivityForPinterest implements Pinable
{
	private Activity m_activity;
	private String m_commonPinterestShareMessage;
	
	/**
	 * A child activity is logged and replaced by an empty Activity, so the getters return its
	 * unset fields rather than the child's data.
	 */
	public ActivityForPinterest(Activity activity, Resources resources)
	{
		if (activity.IsChildActivity())
		{
			Log.e("ActivityForPinterest", "Sharing child activities via Pinterest is not allowed. This Pinable will not show data from the provided Activity");
			m_activity = new Activity();
		}
		else
		{
			m_activity = activity;
		}
		
		m_commonPinterestShareMessage = resources.getString(R.string.LIB_sharing_message_pinterest);
	}
	
	
	@Override
	public String getImageURL()
	{
		return m_activity.ImageUrl;
	}


	@Override
	public String getDescription()
	{
		// Joins the resource message and the summary with one space.
		return m_commonPinterestShareMessage + " " + m_activity.Summary;
	}


	@Override
	public String getSourceURL()
	{
		return m_activity.URL;
	}
}
