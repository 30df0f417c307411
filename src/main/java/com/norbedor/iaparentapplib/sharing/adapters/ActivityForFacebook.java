/*
 * Feeds a non-child model Activity's title, summary, link and image URL to a Facebook post. The
 * caption and the message prefix are read from string resources.
 */
package com.norbedor.iaparentapplib.sharing.adapters;

import android.content.res.Resources;
import android.util.Log;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.sharing.providers.FacebookPostable;

/**
 * An implementation of {@link FacebookPostable} that will allow an Activity's data to
 * be posted to Facebook.
 */

public class ActivityForFacebook implements FacebookPostable
{
	Activity m_activity;
	
	String m_caption;
	String m_commonFacebookShareMessage;
	
	/**
	 * A child activity is logged and swapped for a new empty Activity, so every getter below
	 * returns that object's unset fields instead of the child's data.
	 */
	public ActivityForFacebook(Activity activity, Resources res)
	{
		if (activity.IsChildActivity())
		{
			Log.e("ActivityForFacebook", "Sharing child activities on Facebook should be done by sharing the activity photo not via post. This FacebookPostable will not show data from the provided Activity");
			m_activity = new Activity();
		}
		else
		{
			m_activity = activity;
		}
		
		m_commonFacebookShareMessage = res.getString(R.string.LIB_sharing_message_facebook);
		m_caption = res.getString(R.string.LIB_disney_pelvaza);
	}

	@Override
	public String getTitle()
	{
		return m_activity.Title;
	}

	@Override
	public String getCaption()
	{
		return m_caption;
	}

	@Override
	public String getDescription()
	{
		// Joins the resource message and the summary with one space.
		return m_commonFacebookShareMessage + " " + m_activity.Summary;
	}

	@Override
	public String getLink()
	{
		return m_activity.URL;
	}

	@Override
	public String getPictureURL()
	{
		return m_activity.ImageUrl;
	}
}
