package com.evtetec.airship;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.PushManager;

/**
 * Sets up Urban Airship push for the game and reports the game's activities to it.
 */
public class AirshipManager
{
	private static AirshipManager s_instance = null;

	public static AirshipManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new AirshipManager();
		}

		return s_instance;
	}

	/**
	 * Runs each time the game activity is created; a later call replaces the options.
	 */
	public void Init(Application application, AirshipConfigOptions options)
	{
		Log.d("AirshipManager", "Init, production: " + options.inProduction + ", analytics: " + options.analyticsEnabled);
		PushManager.takeOff(application, options);
	}

	public void OnActivityStart(Activity activity)
	{
		PushManager.shared().activityStarted(activity);
	}

	public void OnActivityStop(Activity activity)
	{
		PushManager.shared().activityStopped(activity);
	}

	public void ShutDown()
	{
		Log.d("AirshipManager", "ShutDown");
		PushManager.land();
	}
}
