// Stand-in for Urban Airship's PushManager: the push service is not part of this build.
// It keeps the set-up, counts the activities that report themselves, and hands an opened push
// to the app's intent receiver, as the service would. A run or test plays the service through
// notificationOpened.
package com.urbanairship.push;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.AirshipConfigOptions;

public class PushManager
{
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager s_instance = new PushManager();

	private Application m_application;
	private AirshipConfigOptions m_options;
	private Class<? extends BroadcastReceiver> m_intentReceiver;
	private int m_startedActivities;

	public static PushManager shared()
	{
		return s_instance;
	}

	public static void takeOff(Application application, AirshipConfigOptions options)
	{
		s_instance.m_application = application;
		s_instance.m_options = options;
	}

	public static void land()
	{
		s_instance.m_application = null;
		s_instance.m_startedActivities = 0;
	}

	public boolean isFlying()
	{
		return m_application != null;
	}

	public AirshipConfigOptions getOptions()
	{
		return m_options;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver)
	{
		m_intentReceiver = receiver;
	}

	public void activityStarted(Activity activity)
	{
		m_startedActivities++;
	}

	public void activityStopped(Activity activity)
	{
		m_startedActivities--;
	}

	public int getStartedActivities()
	{
		return m_startedActivities;
	}

	/** The user opened a push with these extras: it goes to the intent receiver. */
	public void notificationOpened(Bundle extras)
	{
		if (m_application == null || m_intentReceiver == null)
		{
			return;
		}
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
		intent.setClass(m_application, m_intentReceiver);
		intent.putExtras(extras);
		m_application.sendBroadcast(intent);
	}
}
