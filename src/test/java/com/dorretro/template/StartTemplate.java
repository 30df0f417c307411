package com.dorretro.template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start of the template game shell: Robolectric hosts it, as a device would, and
 * its log goes to the console. Run with: mvn -q test -Dtest=StartTemplate
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DDLTemplateApplication.class)
public class StartTemplate
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		ActivityController<DDLTemplateActivity> game = Robolectric.buildActivity(DDLTemplateActivity.class).setup();
		game.get().onWindowFocusChanged(true);
		System.out.println("Started " + game.get() + " on " + game.get().getPlatform());
		game.pause().stop().destroy();
	}
}
