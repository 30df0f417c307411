package com.norbedor.iaparentapplib;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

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
			}
			catch (RuntimeException e)
			{
				throw new AssertionError(layout.getName(), e);
			}
			assertTrue(layout.getName(), parent.getChildCount() > 0);
			inflated++;
		}
		assertTrue(inflated >= 32);
	}
}
