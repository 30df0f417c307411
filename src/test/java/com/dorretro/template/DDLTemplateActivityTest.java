package com.dorretro.template;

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
import android.os.Looper;

import com.pelvaza.mickeysmathgalaxy.R;
import com.unity3d.player.UnityPlayer;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = DDLTemplateApplication.class)
public class DDLTemplateActivityTest
{
	@Test
	public void startsAsTheEngineActivityWithPushSetUp()
	{
		DDLTemplateActivity activity = Robolectric.buildActivity(DDLTemplateActivity.class).setup().get();

		assertSame(activity, DDLTemplateActivity.getInstance());
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(PushManager.shared().isFlying());
		assertTrue(PushManager.shared().getOptions().inProduction);
		assertEquals("Init with " + DDLTemplateActivity.class.getName(), ShadowLog.getLogsForTag("EmailManager").get(0).msg);
	}

	@Test
	public void reportsItsStartAndStopToPushAndLandsItOnDestroy()
	{
		ActivityController<DDLTemplateActivity> game = Robolectric.buildActivity(DDLTemplateActivity.class).create();
		int started = PushManager.shared().getStartedActivities();
		game.start();
		assertEquals(started + 1, PushManager.shared().getStartedActivities());
		game.resume().pause().stop();
		assertEquals(started, PushManager.shared().getStartedActivities());

		game.destroy();
		assertFalse(PushManager.shared().isFlying());
	}

	@Test
	public void tellsTheEngineOfFocus()
	{
		DDLTemplateActivity activity = Robolectric.buildActivity(DDLTemplateActivity.class).setup().get();
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);

		List<String> messages = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith("EnvironmentManager.")).collect(Collectors.toList());
		assertEquals(List.of("EnvironmentManager.OnFocusChanged(1)", "EnvironmentManager.OnFocusChanged(0)"), messages);
	}

	@Test
	public void theCarrotReminderIsScheduledCancelledAndPostedWhenItsAlarmFires()
	{
		DDLTemplateActivity game = Robolectric.buildActivity(DDLTemplateActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));

		game.scheduleLocalNotificationForCarrots(60, "Carrots are ready", "Come back and count them");
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
		game.cancelLocalNotificationForCarrots();
		assertNull(alarms.peekNextScheduledAlarm());

		game.scheduleLocalNotificationForCarrots(60, "Carrots are ready", "Come back and count them");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Carrots are ready", shadowOf(notification).getContentTitle());
		assertEquals("Come back and count them", shadowOf(notification).getContentText());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertEquals("Carrots are ready", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answersTheGamesDeviceQueriesAndExits()
	{
		DDLTemplateActivity game = Robolectric.buildActivity(DDLTemplateActivity.class).setup().get();

		assertEquals("Google", game.getPlatform());
		assertTrue(game.isGoogle());
		assertFalse(game.isAmazon());
		assertEquals("com.pelvaza.mickeysmathgalaxy", game.getBundleIdentifier());
		RuntimeEnvironment.setQualifiers("w800dp-h449dp");
		assertFalse(game.isTablet());
		RuntimeEnvironment.setQualifiers("w800dp-h450dp");
		assertTrue(game.isTablet());

		game.exitApp();
		assertTrue(game.isFinishing());
	}
}
