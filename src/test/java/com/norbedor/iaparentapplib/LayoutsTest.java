/*
 * Inflates every lib_ layout inside the portal activity, then measures it and lays it out at
 * 1080×1920. Any custom views that listen to DataManager are unregistered afterwards. A second
 * test inflates the four static web pages and opens the asset that each one loaded.
 */
package com.norbedor.iaparentapplib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
	/**
	 * Each portal layout inflates in the portal's activity (the title bar needs it), its custom
	 * views find their children, and it measures and lays out on a phone-sized screen.
	 */
	@Test
	public void everyPortalLayoutInflatesAndLaysOut() throws Exception
	{
		MainActivityLib activity = Robolectric.buildActivity(MainActivityLib.class).get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		int inflated = 0;
		// Layouts are found by reflection over the fields of R.layout; the lib_ prefix picks out
		// the portal's layouts.
		for (Field layout : R.layout.class.getFields())
		{
			if (!layout.getName().startsWith("lib_"))
			{
				continue;
			}
			FrameLayout parent = new FrameLayout(activity);
			try
			{
				inflater.inflate(layout.getInt(null), parent, true);
				parent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
				parent.layout(0, 0, 1080, 1920);
				stopListening(parent);
			}
			catch (RuntimeException e)
			{
				// Wrapping the failure with the layout's name shows which layout broke.
				throw new AssertionError(layout.getName(), e);
			}
			assertTrue(layout.getName(), parent.getChildCount() > 0);
			inflated++;
		}
		// The lower bound makes sure the reflection really found the layouts; otherwise the loop
		// could pass with none inflated.
		assertTrue(inflated >= 32);
	}

	/**
	 * The static pages (the credits page by the path IAWebView builds from the package name) load
	 * pages that the app ships.
	 */
	@Test
	public void everyWebPageLoadsAnAssetThatShips() throws Exception
	{
		MainActivityLib activity = Robolectric.buildActivity(MainActivityLib.class).get();
		int[] pages = { R.layout.lib_credits, R.layout.lib_terms_of_service, R.layout.lib_privacy_policy, R.layout.lib_support };
		for (int page : pages)
		{
			WebView view = (WebView) LayoutInflater.from(activity).inflate(page, null);
			String url = shadowOf(view).getLastLoadedUrl();
			assertTrue(url, url.startsWith(ASSETS));
			// The asset path is the URL with the prefix removed; open throws if the app does not
			// ship that file, and close releases the stream.
			activity.getAssets().open(url.substring(ASSETS.length())).close();
		}
	}

	private static final String ASSETS = "file:///android_asset/";

	/**
	 * Views without a model must not hear the events of later tests.
	 */
	private static void stopListening(View view) throws IllegalAccessException
	{
		if (view instanceof EventListener)
		{
			// Every public String field of DataManager is treated as an event name, and the view
			// is removed from each one, whether or not it registered for it.
			for (Field event : DataManager.class.getFields())
			{
				if (event.getType() == String.class)
				{
					DataManager.getInstance().removeListener((String) event.get(null), (EventListener) view);
				}
			}
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				// The recursion reaches listeners nested at any depth in the view tree.
				stopListening(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
