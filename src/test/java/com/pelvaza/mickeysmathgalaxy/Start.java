package com.pelvaza.mickeysmathgalaxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start of the game: Robolectric hosts the launcher, as a device would, with the
 * manifest's MickeysMathGalaxyApplication (which loads the native library), and the app's log goes
 * to the console. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		ActivityController<MickeysMathGalaxyActivity> game = Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup();
		game.get().onWindowFocusChanged(true);
		System.out.println("Started " + game.get() + " on " + game.get().getPlatform());
		game.pause().stop().destroy();
	}
}
