/*
 * Checks that native-core state is kept through the portal that the game activity opens: the
 * first-run tutorial, favourites, a saved child, claimed pins, settings and the offline user.
 * Several tests write state, restart the portal with restartPortal, and read the state back, which
 * shows it outlives the activity. Each test opens a fresh portal from a new game, and @After signs
 * out and closes it.
 */
package com.norbedor.iaparentapplib;

import static com.norbedor.iaparentapplib.PortalTestSupport.closePortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.follow;
import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.fragments.EditChild;
import com.norbedor.iaparentapplib.fragments.Settings;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI.TristateBoolean;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.jni.LoginManagerJNI;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.User;
import com.norbedor.iaparentapplib.ui.ActivityPinView;
import com.norbedor.iaparentapplib.ui.FavoriteToggle;
import com.norbedor.iaparentapplib.ui.menu.DrawerItem;
import com.pelvaza.mickeysmathgalaxy.MickeysMathGalaxyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The native core's jobs, through the portal as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest
{
	/**
	 * The game is kept so that restartPortal reopens the portal from the same game activity.
	 */
	private MickeysMathGalaxyActivity m_game;
	private ActivityController<MainActivityLib> m_portal;

	private final List<Map<String, String>> m_refreshes = new ArrayList<>();
	/**
	 * Collects the properties of every child-profile refresh event; the list is read in the child
	 * test.
	 */
	private final EventListener m_refreshListener = (event, properties) -> m_refreshes.add(properties);

	@Before
	public void openThePortalFromTheGame()
	{
		m_game = startGame().get();
		m_portal = openPortal(m_game);
	}

	@After
	public void signOutAndClose()
	{
		PortalTestSupport.signOutAndClose(m_portal);
	}

	private void restartPortal()
	{
		closePortal(m_portal);
		m_portal = openPortal(m_game);
	}

	private static boolean startedTutorial(MainActivityLib activity)
	{
		Intent intent;
		boolean started = false;
		// Drains every started intent, so a later call sees only the intents started since this
		// one, and answers true if any of them was the Tutorial.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			started |= Tutorial.class.getName().equals(intent.getComponent().getClassName());
		return started;
	}

	@SuppressWarnings("unchecked")
	private <T> T open(Class<? extends Fragment> page, int viewId)
	{
		// The page's simple name serves as the transition name, and follow carries it out so that
		// the view exists. The cast gives the caller the view type it expects.
		TransitionManager.getInstance().openPage(new TransitionDetails(page.getSimpleName(), page));
		follow(m_portal);
		return (T) m_portal.get().findViewById(viewId);
	}

	@Test
	public void theTutorialStartsOnTheFirstRunOnly()
	{
		// The first open starts the tutorial; after a restart it must not start again.
		assertTrue(startedTutorial(m_portal.get()));
		restartPortal();
		assertFalse(startedTutorial(m_portal.get()));
	}

	@Test
	public void aFavouriteTogglesThroughItsEventAndSurvivesARestart() throws Exception
	{
		Activity article = new Activity();
		article.Id = "article-01";
		article.Title = "Counting games for the car";
		// The article goes straight into the store, and the test waits until the native side
		// returns it.
		DataManager.getInstance().AddActivities(new Activity[] { article }, true);
		waitFor(() -> DataManagerJNI.GetActivity("article-01") != null);

		FavoriteToggle toggle = favouriteToggle("article-01");
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(toggle.isChecked());

		restartPortal();
		assertTrue(favouriteToggle("article-01").isChecked());
		// After the restart, both the toggle's state and the favourite's title come from the
		// store.
		assertEquals("Counting games for the car", DataManagerJNI.GetFavourites()[0].Title);
	}

	private FavoriteToggle favouriteToggle(String activityId)
	{
		// The toggle is inflated from the action-bar layout outside the portal's own views, then
		// bound to the article id.
		FavoriteToggle toggle = (FavoriteToggle) LayoutInflater.from(m_portal.get()).inflate(R.layout.lib_action_bar, null)
			.findViewById(R.id.action_bar_fav_button);
		toggle.setActivityId(activityId);
		return toggle;
	}

	@Test
	public void aChildSavedInEditChildIsInTheDrawerAfterTheRefreshEvent() throws Exception
	{
		signIn("{parent-1}", "Pat");
		EditText name = open(EditChild.class, R.id.edit_child_name);
		// The listener is added before the submit, so the refresh event that the save raises
		// cannot be missed.
		DataManager.getInstance().addListener(DataManager.EVT_ChildProfilesLoaded, m_refreshListener);
		((RadioGroup) m_portal.get().findViewById(R.id.edit_child_gender_selector)).check(R.id.gender_radio_btn_girl);
		name.setText("Robin");
		m_portal.get().findViewById(R.id.edit_child_submit).performClick();

		waitFor(() -> !m_refreshes.isEmpty());
		// Event property values are strings, so success is the text "true".
		assertEquals("true", m_refreshes.get(0).get("RefreshSucceeded"));
		assertTrue(drawerItems().contains("Robin"));
	}

	private List<String> drawerItems()
	{
		ListAdapter adapter = ((ListView) m_portal.get().findViewById(R.id.drawer_list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Entries that are not DrawerItem instances are skipped; only DrawerItem names are
			// collected.
			Object item = adapter.getItem(i);
			if (item instanceof DrawerItem)
				names.add(((DrawerItem) item).getItemName());
		}
		return names;
	}

	@Test
	public void aClaimedPinIsAmongTheParentsPins() throws Exception
	{
		signIn("{parent-1}", "Pat");
		pinView("pin-2").findViewById(R.id.activity_pin_claim_button).performClick();

		// Each pinView call builds its view from the store, so the disabled claim button shows
		// that the claim was stored for pin-2 only.
		assertFalse(pinView("pin-2").findViewById(R.id.activity_pin_claim_button).isEnabled());
		assertTrue(pinView("pin-3").findViewById(R.id.activity_pin_claim_button).isEnabled());
		assertEquals("Shape Explorer", ChildDataManagerJNI.GetPinsForParent(-1, "")[0].Template.Name);
		// An article's pin list drops an id that the store doesn't know by its empty template.
		assertNull(ChildDataManagerJNI.GetDetailsForPin("no-such-pin").Id);
	}

	/** The pin as an article's pin list shows it: its template from the store, by the id the server lists. */
	private ActivityPinView pinView(String pinId)
	{
		ActivityPinView view = (ActivityPinView) LayoutInflater.from(m_portal.get()).inflate(R.layout.lib_activity_pin_view, null);
		// The view's model comes from the store, looked up by the pin id.
		view.setModel(ChildDataManagerJNI.GetDetailsForPin(pinId));
		return view;
	}

	@Test
	public void aSettingSurvivesARestart() throws Exception
	{
		Spinner timeLimit = open(Settings.class, R.id.settings_time_limit_picker);
		assertEquals(0, timeLimit.getSelectedItemPosition());
		// The picker starts at position 0; choosing position 2 must store 30 as the child
		// time-limit setting.
		timeLimit.setSelection(2);
		waitFor(() -> ChildDataManagerJNI.GetIntSetting(ChildDataManagerJNI.CHILD_TIME_LIMIT_SETTING) == 30);

		assertEquals(TristateBoolean.NotSet, ChildDataManagerJNI.GetTriStateBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING));
		// The setting starts NotSet; this prompt call with false stores False, which the test
		// reads back after the restart.
		PlatformInterface_JNI.promptForUgcOptIn(m_portal.get(), false);

		restartPortal();
		timeLimit = open(Settings.class, R.id.settings_time_limit_picker);
		assertEquals(2, timeLimit.getSelectedItemPosition());
		assertEquals(TristateBoolean.False, ChildDataManagerJNI.GetTriStateBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING));
	}

	@Test
	public void theSignedInParentIsTheOfflineUserUntilSignOut() throws Exception
	{
		signIn("{parent-2}", "Sam");
		restartPortal();

		// After the restart, the signed-in parent comes back from the store with the tokens and
		// client id that the sign-in saved.
		User offline = LoginManagerJNI.CheckForOfflineUser();
		assertEquals("{parent-2}", offline.Id);
		assertEquals("Sam", offline.Name);
		assertEquals("sam@example.org", offline.Email);
		assertEquals("token-{parent-2}", offline.BearerToken);
		assertEquals("refresh-{parent-2}", offline.RefreshToken);
		assertEquals("client", offline.ClientId);

		// Signing out clears the stored user, so the check afterwards answers null.
		LoginManager.getInstance().logout();
		assertNull(LoginManagerJNI.CheckForOfflineUser());
	}
}
