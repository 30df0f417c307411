/*
 * Builds and runs the navigation drawer as a ListView whose rows are DrawerItem objects.
 * Initialize must be called once after construction: it wires tap handling, subscribes to login,
 * logout and child-profile events, adds a top padding header, reads the child profiles and the
 * shop flag from native code, and installs the adapter. Whenever one of those events arrives,
 * generateMenu rebuilds the whole menu, so the rows follow the current login state and profile
 * list. A tap closes the drawer and then runs the tapped item's onClick.
 */
package com.norbedor.iaparentapplib.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.fragments.Categories;
import com.norbedor.iaparentapplib.fragments.ConnectYourChild;
import com.norbedor.iaparentapplib.fragments.FragmentArgumentNames;
import com.norbedor.iaparentapplib.fragments.NewsFeed;
import com.norbedor.iaparentapplib.fragments.ProfileChildPage;
import com.norbedor.iaparentapplib.fragments.Settings;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.ShopManagerJNI;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.ui.adapter.CustomDrawerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DrawerList extends ListView implements AdapterView.OnItemClickListener, EventListener
{

	/**
	 * Looked up through the hosting activity in Initialize; used to close the drawer after a tap.
	 */
	private DrawerLayout            m_drawerLayout;
	private CustomDrawerAdapter     m_adapter;
	/**
	 * Source of the indented per-child rows; replaced as a whole on every refresh and never edited
	 * in place.
	 */
	private List<ChildProfile>      m_childProfiles;
	private boolean                 m_showShopInMenu = false;

	/**
	 * Protected so that DrawerItemSpecial, in the same package, can name the action its row runs.
	 */
	protected enum SpecialNavigation
	{
		SHOP,
		SIGN_IN,
		RETURN_TO_GAME,
		PROFILE,
		FAVORITE
	};

	public DrawerList(Context context)
	{
		super(context);
		m_showShopInMenu =! (context.getPackageName().equals("com.pelvaza.parents"));
	}

	public DrawerList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DrawerList(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private void addChildProfiles()
	{
		// Reads the profiles from native code again on each call; Arrays.asList gives a fixed-size
		// view over the returned array.
		m_childProfiles = Arrays.asList(ChildDataManagerJNI.GetChildProfiles());
	}

	private void addPadding()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		LinearLayout padding = new LinearLayout(getContext());
		padding.setOrientation(LinearLayout.HORIZONTAL);
		// The height is 20 density-independent pixels converted to pixels; for example, density
		// 2.0 gives 40 px.
		padding.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(20 * metrics.density)));
		// The header is not selectable and shifts every list position up by one, which onItemClick
		// undoes.
		addHeaderView(padding, null, false);
	}

	/**
	 * Row order: feed, categories, favorites, my profile, one indented row per child, shop if
	 * enabled, connect, more, sign-in only while logged out, and return-to-game only inside the
	 * child app.
	 */
	private List<DrawerItem> generateMenu()
	{
		List<DrawerItem> items = new ArrayList<DrawerItem>();
		Context context = getContext();

		items.add(new DrawerItemNav(context.getString(R.string.LIB_menu_feed), R.drawable.lib_home, new TransitionDetails(null, NewsFeed.class, MainActivityLib.TRANSITION_CLEAR_BACKSTACK, MainActivityLib.TRANSITION_SHOW_FAV)));

		items.add(new DrawerItemNav(context.getString(R.string.LIB_page_name_categories), R.drawable.lib_categories, new TransitionDetails(context.getString(R.string.LIB_page_name_categories), Categories.class, MainActivityLib.TRANSITION_CLEAR_BACKSTACK)));

		// Favorites
		items.add(new DrawerItemSpecial(context.getString(R.string.LIB_page_name_favorites), R.drawable.lib_fav_button, SpecialNavigation.FAVORITE, context));

		// My Profile
		items.add(new DrawerItemSpecial(context.getString(R.string.LIB_page_name_my_profile), R.drawable.lib_profile, SpecialNavigation.PROFILE, context));

		// For each of the children, add a menu item for their profile
		for (int i = 0; i < m_childProfiles.size(); i++)
		{
			final ChildProfile childProfile = m_childProfiles.get(i);

			String childName = childProfile.FirstName;
			String pageName;

			// If the child name ends in an 's', append an apostrophe
			if (childName.endsWith("s"))
			{
				// The check is case-sensitive: "James" gives "James' Profile" and "Ann" gives
				// "Ann's Profile".
				pageName = childName + "' Profile";
			}
			else
			{
				// If not, append a "'s"
				pageName = childName + "'s Profile";
			}

			// The possessive name becomes the page title, while the drawer row shows only the
			// first name; the child's Id goes into the bundle under CHILD_ID.
			TransitionDetails details = new TransitionDetails(pageName, ProfileChildPage.class);
			details.getBundle().putString(FragmentArgumentNames.CHILD_ID, childProfile.Id);

			items.add(new DrawerItemNav(childProfile.FirstName, R.drawable.lib_profile, true, details));
		}

		// Shop
		if (m_showShopInMenu)
		{
			items.add(new DrawerItemSpecial(context.getString(R.string.LIB_menu_shop), R.drawable.lib_shop, SpecialNavigation.SHOP, context));
		}

		items.add(new DrawerItemNav(context.getString(R.string.LIB_page_name_connect), R.drawable.lib_connect_child, new TransitionDetails(context.getString(R.string.LIB_page_name_connect), ConnectYourChild.class)));

		items.add(new DrawerItemNav(context.getString(R.string.LIB_page_name_more), R.drawable.lib_settings, new TransitionDetails(context.getString(R.string.LIB_page_name_more), Settings.class)));

		if(!LoginManager.getInstance().isLoggedIn())
		{
			items.add(new DrawerItemSpecial(context.getString(R.string.LIB_menu_sign_in), R.drawable.lib_categories, SpecialNavigation.SIGN_IN, context));
		}

		if (MainActivityLib.IsRunningInChildApp)
		{
			items.add(new DrawerItemSpecial(context.getString(R.string.LIB_menu_return_to_game), R.drawable.lib_return_to_game, SpecialNavigation.RETURN_TO_GAME, context));
		}

		return items;
	}

	private void removeChildProfiles()
	{
		m_childProfiles = new ArrayList<ChildProfile>();
	}

	/**
	 * The cast below needs the context to be a MainActivityLib; calling this method a second time
	 * adds a second padding header.
	 */
	public void Initialize()
	{
		// Assign our handler for when a list item is tapped
		setOnItemClickListener(this);

		// Subscribe to the event dispatcher for login, logout and child profile events
		DataManager.getInstance().addListener(DataManager.EVT_LoggedIn, this);
		DataManager.getInstance().addListener(DataManager.EVT_LoggedOut, this);

		DataManager.getInstance().addListener(DataManager.EVT_ChildProfilesLoaded, this);
		DataManager.getInstance().addListener(DataManager.EVT_ChildSaved, this);

		// Add padding above the menu
		addPadding();

		m_childProfiles = new ArrayList<ChildProfile>();
		addChildProfiles();
		// Replaces any value set by the one-argument constructor, so native code decides whether
		// the shop row appears.
		m_showShopInMenu = ShopManagerJNI.shouldShopShowInMenu();

		// generateMenu reads both the profiles and the shop flag, so both must be set before this
		// call.
		m_adapter = new CustomDrawerAdapter(getContext(), R.layout.lib_drawer_item, generateMenu());
		setAdapter(m_adapter);

		// The drawer layout is found in the activity, not among this view's children.
		m_drawerLayout = (DrawerLayout) ((MainActivityLib) getContext()).findViewById(R.id.drawer_layout);
		// A transparent scrim leaves the content behind the open drawer undimmed.
		m_drawerLayout.setScrimColor(Color.TRANSPARENT);
	}

	/**
	 * Event names other than these four are ignored; each handled event rebuilds the full item
	 * list and gives it to the adapter.
	 */
	@Override
	public void handleEvent(String eventName, Map<String, String> params)
	{
		if (eventName.equals(DataManager.EVT_LoggedIn))
		{
			// Update the adapter
			m_adapter.updateItems(generateMenu());
		}
		else if (eventName.equals(DataManager.EVT_LoggedOut))
		{
			// Profiles are cleared locally rather than read from native code, so the child rows
			// disappear at logout.
			removeChildProfiles();

			// Update the adapter
			m_adapter.updateItems(generateMenu());
		}
		else if (eventName.equals(DataManager.EVT_ChildProfilesLoaded) || eventName.equals(DataManager.EVT_ChildSaved))
		{
			// Refresh the children data
			addChildProfiles();

			// Update the adapter
			m_adapter.updateItems(generateMenu());
		}
	}

	/**
	 * The drawer closes before the action runs. The padding header is position 0, so a tap on the
	 * first real row gives position 1 and runs adapter item 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Close the drawer
		m_drawerLayout.closeDrawer(Gravity.START);

		// Run the onClick method on the item, skipping the padding header
		m_adapter.getItem(position - 1).onClick();
	}
}
