package com.pelvaza.mickeysmathgalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MickeysMathGalaxyActivityTest
{
	@After
	public void closePortal()
	{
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

		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);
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
		PPAppHelper.IsParentPortalActive = true;

		game.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		Intent portal = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(MainActivityLib.class.getName(), portal.getComponent().getClassName());
		assertTrue(portal.getBooleanExtra("IsRunningInsideChildApp", false));
	}

	private static String engineMessage(int index)
	{
		return ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream()
				.map(item -> item.msg).filter(msg -> msg.startsWith("EnvironmentManager.")).toArray(String[]::new)[index];
	}
}
