package com.evtetec.emailmanager;

import android.app.Activity;
import android.util.Log;

/**
 * Keeps the game activity that email is composed from.
 */
public class EmailManager
{
	private static Activity s_activity = null;

	public static void Init(Activity activity)
	{
		Log.d("EmailManager", "Init with " + activity.getClass().getName());
		s_activity = activity;
	}
}
