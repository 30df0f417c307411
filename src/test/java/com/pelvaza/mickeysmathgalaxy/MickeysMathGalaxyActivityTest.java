/*
 * Robolectric tests of the game's launcher activity, each of which builds and sets up its own
 * instance. Together they check the startup wiring (its own singleton, Unity's current activity,
 * the push manager and the first EmailManager log) and the focus messages sent to the engine. They
 * also check that the portal is reopened on resume, the carrot reminder alarm and its
 * notification, and the device queries that the game answers. The static
 * PPAppHelper.IsParentPortalActive flag is shared between tests, so it is reset after each one.
 */
package com.pelvaza.mickeysmathgalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.unity3d.player.UnityPlayer;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MickeysMathGalaxyActivityTest
{
	@After
	public void closePortal()
	{
		// One test sets the static flag to true, and without this reset later tests would also see
		// the portal as open.
		PPAppHelper.IsParentPortalActive = false;
	}

	@Test
	public void startsAsTheEngineActivityAndTellsTheEngineOfFocus()
	{
		ActivityController<MickeysMathGalaxyActivity> game = Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup();
		MickeysMathGalaxyActivity activity = game.get();

		assertSame(activity, MickeysMathGalaxyActivity.getInstance());
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(PushManager.shared().isFlying());
		// Only the first EmailManager log line is checked, so this init message must be the first
		// thing logged under that tag.
		assertEquals("Init with " + MickeysMathGalaxyActivity.class.getName(), ShadowLog.getLogsForTag("EmailManager").get(0).msg);

		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);
		// Focus gained is sent as 1 and focus lost as 0, in the order of the calls; engineMessage
		// counts only the EnvironmentManager messages.
		assertEquals("EnvironmentManager.OnFocusChanged(1)", engineMessage(0));
		assertEquals("EnvironmentManager.OnFocusChanged(0)", engineMessage(1));

		game.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void resumingTheGameReopensAnOpenPortal()
	{
		ActivityController<MickeysMathGalaxyActivity> game = Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup();
		game.pause();
		// The flag is set while the game is paused, so only the resume that follows can react to
		// it.
		PPAppHelper.IsParentPortalActive = true;

		game.resume();
		// The portal is expected to start within 400 ms of delayed main-looper work after the
		// resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		Intent portal = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(MainActivityLib.class.getName(), portal.getComponent().getClassName());
		assertTrue(portal.getBooleanExtra("IsRunningInsideChildApp", false));
	}

	@Test
	public void theCarrotReminderIsScheduledCancelledAndPostedWhenItsAlarmFires()
	{
		MickeysMathGalaxyActivity game = Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));

		// Taken before scheduling, so the trigger time is checked against now plus 3600 s × 1000 =
		// 3600000 ms, allowing 5000 ms of drift.
		long now = System.currentTimeMillis();
		game.scheduleLocalNotificationForCarrots(3600, "Carrots are ready", "Come back and count them");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 3600000) < 5000);
		game.cancelLocalNotificationForCarrots();
		// Cancelling leaves no scheduled alarm at all.
		assertNull(alarms.peekNextScheduledAlarm());

		game.scheduleLocalNotificationForCarrots(60, "Carrots are ready", "Come back and count them");
		// Fires a 60 s alarm at once; the idle that follows lets the delivered broadcast post its
		// notification and toast.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		// The notification is expected under id 0.
		Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Carrots are ready", shadowOf(notification).getContentTitle());
		assertEquals("Come back and count them", shadowOf(notification).getContentText());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertEquals("Carrots are ready", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answersTheGamesDeviceQueriesAndExits()
	{
		Locale locale = Locale.getDefault();
		MickeysMathGalaxyActivity game = Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup().get();
		try
		{
			// getLocale is expected as language_COUNTRY, so Canadian French gives "fr_CA". The
			// default locale is restored in finally, even if the check fails, so other tests keep
			// their locale.
			Locale.setDefault(Locale.CANADA_FRENCH);
			assertEquals("fr_CA", game.getLocale());
		}
		finally
		{
			Locale.setDefault(locale);
		}
		assertEquals("Google", game.getPlatform());
		assertTrue(game.isGoogle());
		assertFalse(game.isAmazon());
		assertEquals("com.pelvaza.mickeysmathgalaxy", game.getBundleIdentifier());

		// With a width of 800dp, a height of 449dp is expected not to count as a tablet and 450dp
		// to count as one.
		RuntimeEnvironment.setQualifiers("w800dp-h449dp");
		assertFalse(game.isTablet());
		RuntimeEnvironment.setQualifiers("w800dp-h450dp");
		assertTrue(game.isTablet());

		game.exitApp();
		assertTrue(game.isFinishing());
	}

	/**
	 * Keeps the log messages under UnityPlayer.LOG_TAG that start with "EnvironmentManager.", in
	 * logged order. An index past their count throws ArrayIndexOutOfBoundsException.
	 */
	private static String engineMessage(int index)
	{
		return ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream()
				.map(item -> item.msg).filter(msg -> msg.startsWith("EnvironmentManager.")).toArray(String[]::new)[index];
	}
}
