// Stand-in for the DMO analytics client: the analytics service is not part of this build.
// It logs each event with its context under the tag DMOAnalytics.
package com.disneymobile.analytics;

import android.util.Log;

import org.json.JSONObject;

public class DMOAnalytics
{
	public static final String LOG_TAG = "DMOAnalytics";

	public static String Version = "3.2.0";

	private static DMOAnalytics s_instance;

	public static synchronized DMOAnalytics sharedAnalyticsManager()
	{
		if (s_instance == null)
		{
			s_instance = new DMOAnalytics();
		}
		return s_instance;
	}

	public void logEventWithContext(String eventName, JSONObject context)
	{
		Log.i(LOG_TAG, eventName + " " + context);
	}

	public void logAnalyticsEventWithContext(String eventName, JSONObject context)
	{
		logEventWithContext(eventName, context);
	}

	public void logAnalyticsEvent(String eventName)
	{
		Log.i(LOG_TAG, eventName);
	}
}
