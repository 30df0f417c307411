/*
 * Runs the game's launcher activity from setup to destroy under Robolectric and prints which
 * platform it reports. When asked by system properties, it also opens the portal from the game,
 * prints each feed item as category and title, and saves the portal's drawn screen. It is run as a
 * single test for its console output and has no assertions.
 */
package com.pelvaza.mickeysmathgalaxy;

import android.graphics.Bitmap;
import android.view.View;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.PortalTestSupport;
import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.models.Activity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start of the game: Robolectric hosts the launcher, as a device would, with the
 * manifest's MickeysMathGalaxyApplication (which loads the native library), and the app's log goes
 * to the console. Run with: mvn -q test -Dtest=Start
 * With -Dportal the game then opens the parent portal, as its parents' button does, against the
 * server that the settings name (the backend replacement, started as the README says), and lists
 * the feed; -Dscreen=FILE also draws the portal's screen to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// Sends every Robolectric log line to standard output, so the app's log appears on the
		// console.
		ShadowLog.stream = System.out;
		ActivityController<MickeysMathGalaxyActivity> game = Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup();
		// Gives the game window focus, as a device would after launch.
		game.get().onWindowFocusChanged(true);
		System.out.println("Started " + game.get() + " on " + game.get().getPlatform());
		if (System.getProperty("portal") != null)
		{
			ActivityController<MainActivityLib> portal = PortalTestSupport.openPortal(game.get());
			// The feed is printed only once the controller holds at least one activity.
			PortalTestSupport.waitFor(() -> !NewsFeedController.getInstance().getActivities().isEmpty());
			PortalTestSupport.follow(portal);
			for (Activity activity : NewsFeedController.getInstance().getActivities())
				System.out.println("Feed: " + activity.Category + " | " + activity.Title);
			if (System.getProperty("screen") != null)
			{
				View screen = portal.get().getWindow().getDecorView();
				// The bitmap takes the decor view's laid-out size and is drawn with native
				// graphics (see @GraphicsMode).
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new android.graphics.Canvas(bitmap));
				// The stream is closed by try-with-resources; the quality value of 100 has no
				// effect because PNG is lossless.
				try (FileOutputStream out = new FileOutputStream(System.getProperty("screen")))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			// The portal is closed before the game's own lifecycle is run down.
			PortalTestSupport.closePortal(portal);
		}
		game.pause().stop().destroy();
	}
}
