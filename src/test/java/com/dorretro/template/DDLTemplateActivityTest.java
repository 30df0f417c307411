package com.dorretro.template;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
	}
}
