/*
 * Helpers for page tests that act as a user would in the portal: they tap a drawer item or a view,
 * follow the intents the portal sent itself so the new page is on top, and read the top fragment
 * or a text from it.
 */
package com.norbedor.iaparentapplib.fragments;

import static com.norbedor.iaparentapplib.PortalTestSupport.follow;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.ui.menu.DrawerItem;

import org.robolectric.android.controller.ActivityController;

/** A user's moves through the portal's pages, for the page tests. */
final class Pages
{
	private Pages() {}

	/** Taps the drawer item with this label and gives the page it opens. */
	static View tapDrawer(ActivityController<MainActivityLib> portal, String label)
	{
		ListView drawer = (ListView) portal.get().findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
		{
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof DrawerItem && ((DrawerItem) item).getItemName().equals(label))
			{
				// The ListView's own performItemClick, passed no view and the position as the id,
				// runs the item listener as a tap does.
				drawer.performItemClick(null, i, i);
				follow(portal);
				return page(portal).getView();
			}
		}
		// Reached only when no drawer item has the label.
		throw new AssertionError("No drawer item " + label);
	}

	/** Taps the view and follows to the page that it opens, if any. */
	static void tap(ActivityController<MainActivityLib> portal, View view)
	{
		view.performClick();
		follow(portal);
	}

	/** The page on top. */
	static Fragment page(ActivityController<MainActivityLib> portal)
	{
		return portal.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The title bar's title. */
	static String title(ActivityController<MainActivityLib> portal)
	{
		return text(portal.get().findViewById(R.id.title_bar), R.id.title);
	}

	static String text(View parent, int textId)
	{
		// The view must exist and be a TextView, or this line throws.
		return ((TextView) parent.findViewById(textId)).getText().toString();
	}
}
