/*
 * Registers its class with the Urban Airship PushManager as the push intent receiver. When the
 * user opens a notification that carries a DeepLinkURL extra, the link is passed to
 * TransitionManager; other intents are only logged.
 */
package com.norbedor.iaparentapplib.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class NotificationManager extends BroadcastReceiver
{
	private static NotificationManager s_instance = null;

	public static NotificationManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new NotificationManager();
		}

		return s_instance;
	}

	public static void init()
	{
		getInstance();
	}

	public NotificationManager()
	{
		// Registers the class, not this instance, so Android builds receiver objects itself; every
		// construction repeats the registration.
		PushManager.shared().setIntentReceiver(NotificationManager.class);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("NotificationManager", "Notification received: " + intent.toString());

		String action = intent.getAction();

		if (action.equals("com.urbanairship.push.NOTIFICATION_OPENED"))
		{
			Bundle extras = intent.getExtras();

			if (extras != null)
			{
				String deepLinkURL = extras.getString("DeepLinkURL");

				if (deepLinkURL != null)
				{
					TransitionManager tmanager = TransitionManager.getInstance();
					tmanager.goToDeepLink(deepLinkURL, context);
				}
			}
		}
	}
}
