/*
 * Runs the portal's sign-in, sign-out, returning-user, offline and token-refresh paths against the
 * local backend, and each test starts from a fresh LoginManager. Two sign-in surfaces are played
 * by hand. openSignInPage builds the page activity that the portal starts for a result and returns
 * its WebView, while playPage answers, in a loop, the calls that LoginManager's service loads into
 * its hidden WebView. Both answer through bridge, which invokes DIDBridge methods by name with
 * JSON from guest(). m_events records the sign-in and profile events that the assertions wait on.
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

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evtetec.id.android.webclient.DisneyIDGuest;
import com.evtetec.id.android.webclient.DisneyIDWeb;
import com.evtetec.id.android.webclient.DisneyIDWebActivity;
import com.evtetec.id.android.webclient.DisneyIDWebView;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.fragments.Settings;
import com.norbedor.iaparentapplib.jni.LoginManagerJNI;
import com.norbedor.iaparentapplib.models.User;
import com.norbedor.iaparentapplib.ui.menu.DrawerItem;
import com.pelvaza.mickeysmathgalaxy.MickeysMathGalaxyActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sign-in jobs through the portal as the game opens it. The sign-in page is not rebuilt: the
 * tests play it by calling DIDBridge as its script would, with guest JSON made here.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	/**
	 * Loaded into the service's page after each call is read, so the same last-loaded URL is never
	 * answered twice and a new call shows up as a change.
	 */
	private static final String TAKEN = "about:blank";

	private MickeysMathGalaxyActivity m_game;
	private ActivityController<MainActivityLib> m_portal;
	/** The session that the sign-in page holds; null while nobody is signed in there. */
	private String m_pageGuest;
	/**
	 * Holds event names in the order they fire, with duplicates kept, so a test can count how
	 * often one fired.
	 */
	private final List<String> m_events = new ArrayList<>();
	private final EventListener m_listener = (event, properties) -> m_events.add(event);

	/** A fresh process: its LoginManager has not tried the silent login yet, and no guest is held. */
	@Before
	public void startTheGame() throws Exception
	{
		// Resetting LoginManager's statics and the held guest gives each test the state of a new
		// process, since statics otherwise persist across tests in one JVM.
		setStatic("s_instance", null);
		setStatic("s_hasAttemptedSilentLogin", false);
		DisneyIDGuest.getInstance().clear();
		PortalTestSupport.startBackend();
		m_game = startGame().get();
		DataManager.getInstance().addListener(DataManager.EVT_LoggedIn, m_listener);
		DataManager.getInstance().addListener(DataManager.EVT_ChildProfilesLoaded, m_listener);
	}

	@After
	public void signOutAndClose()
	{
		// Signs out any parent that a test left signed in and closes its portal, after letting
		// requests that are still out come back.
		PortalTestSupport.signOutAndClose(m_portal);
	}

	/** Opens the portal with the silent login at start already tried in this process. */
	private void openPortalAfterStart() throws Exception
	{
		// With the flag set, the portal starts no silent login of its own, so the tests that use
		// this method alone decide how the parent signs in.
		setStatic("s_hasAttemptedSilentLogin", true);
		m_portal = openPortal(m_game);
	}

	@Test
	public void signInFromTheDrawer() throws Exception
	{
		openPortalAfterStart();
		clickDrawerItem("Sign in");
		// The portal starts the page for a result, and openSignInPage checks its request code
		// before building it.
		WebView page = openSignInPage(DisneyIDWeb.REQUEST_LOGIN);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("&page=login"));

		// The page is made ready before the login is reported, in the order a loaded page calls
		// the bridge.
		bridge(page, "onReady");
		bridge(page, "onLogin", guest("{parent-1}", "TOKEN-1", now()));
		waitFor(() -> m_events.contains(DataManager.EVT_ChildProfilesLoaded));

		User user = LoginManager.getInstance().getCurrentUser();
		assertEquals("{parent-1}", user.Id);
		assertEquals("Pat", user.Name);
		assertEquals("TOKEN-1", user.BearerToken);
		// CheckForOfflineUser shows that the sign-in was also stored for an offline start, which
		// the offline test relies on.
		assertEquals("{parent-1}", LoginManagerJNI.CheckForOfflineUser().Id);
		assertTrue(m_events.contains(DataManager.EVT_LoggedIn));
		assertFalse(drawerItems().contains("Sign in"));
	}

	@Test
	public void signOutFromSettingsThroughThePrompt() throws Exception
	{
		openPortalAfterStart();
		signIn("{parent-1}", "Pat");
		// openPage starts the page as an intent to the portal, and follow delivers it before the
		// button is looked up.
		TransitionManager.getInstance().openPage(new TransitionDetails("More", Settings.class));
		follow(m_portal);
		m_portal.get().findViewById(R.id.settings_btn_sign_out).performClick();
		// The sign-out button only asks. The prompt's positive button does the sign-out, and the
		// idle then runs what that click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(LoginManager.getInstance().isLoggedIn());
		assertNull(LoginManagerJNI.CheckForOfflineUser());
		// The drawer offers sign-in again only once the service's page has been answered, so the
		// page is played until that happens.
		playPage(() -> drawerItems().contains("Sign in"));
	}

	/**
	 * The page holds the session. The service's start-up check and the bound silent login both ask
	 * it, in either order; the parent is signed in once.
	 */
	@Test
	public void aReturningUserIsSignedInOnceAtPortalStart() throws Exception
	{
		// A held session makes the page report a signed-in parent to both isLoggedIn and
		// silentLogin. This test leaves the silent-login flag clear, so the portal tries a silent
		// login.
		m_pageGuest = guest("{parent-1}", "TOKEN-1", now());
		m_portal = openPortal(m_game);
		playPage(() -> m_events.contains(DataManager.EVT_ChildProfilesLoaded));
		// Half a second more of answering gives any second sign-in, from either path, time to fire
		// EVT_LoggedIn before the count below.
		long quiet = System.currentTimeMillis() + 500;
		playPage(() -> System.currentTimeMillis() > quiet);

		assertEquals("{parent-1}", LoginManager.getInstance().getCurrentUser().Id);
		assertEquals(1, m_events.stream().filter(DataManager.EVT_LoggedIn::equals).count());
		assertFalse(drawerItems().contains("Sign in"));
	}

	@Test
	public void anOfflineStartGivesTheStoredOfflineUser() throws Exception
	{
		openPortalAfterStart();
		signIn("{parent-1}", "Pat");
		closePortal(m_portal);
		// The app's next start, offline.
		m_events.clear();
		setStatic("s_instance", null);
		setStatic("s_hasAttemptedSilentLogin", false);
		// Removing the active network makes the next start take the offline path. The page is
		// never played here, so the user can only come from storage.
		shadowOf((ConnectivityManager) m_game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		m_portal = openPortal(m_game);
		waitFor(() -> m_events.contains(DataManager.EVT_ChildProfilesLoaded));
		assertEquals("{parent-1}", LoginManager.getInstance().getCurrentUser().Id);
		// The token signIn built, "token-" plus the swid, shows that the stored session was used
		// and not a new one.
		assertEquals("token-{parent-1}", LoginManager.getInstance().getCurrentUser().BearerToken);
		assertFalse(drawerItems().contains("Sign in"));
	}

	/** A token at its expiry is refreshed at once (the internal refresh waits for 90% of a token's life). */
	@Test
	public void aTokenRefreshReplacesTheBearerToken() throws Exception
	{
		// A creationTime one hour back with a ttl of 3600 s means the token expires now, so the
		// refresh starts at once instead of after 3240 s.
		m_pageGuest = guest("{parent-1}", "TOKEN-1", now() - 3600);
		m_portal = openPortal(m_game);
		playPage(() -> LoginManager.getInstance().isLoggedIn());
		User user = LoginManager.getInstance().getCurrentUser();

		// The next forceTokenRefresh that the page answers hands over TOKEN-2. The same User
		// object is expected to take it, which the equality check below confirms.
		m_pageGuest = guest("{parent-1}", "TOKEN-2", now());
		playPage(() -> "TOKEN-2".equals(user.BearerToken));
		assertEquals(user, LoginManager.getInstance().getCurrentUser());
	}

	@Test
	public void editProfileOpensTheProfilePage() throws Exception
	{
		openPortalAfterStart();
		signIn("{parent-1}", "Pat");
		clickDrawerItem("My Profile");
		follow(m_portal);
		m_portal.get().findViewById(R.id.edit_profile_icon).performClick();

		// The profile editor is the same page activity, started with its own request code and page
		// parameter.
		WebView page = openSignInPage(DisneyIDWeb.REQUEST_UPDATE_PROFILE);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("&page=update-profile"));
	}

	private List<String> drawerItems()
	{
		// Adapter entries of other types are skipped, so the list holds only the drawer items'
		// names.
		ListAdapter adapter = ((ListView) m_portal.get().findViewById(R.id.drawer_list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) instanceof DrawerItem)
				names.add(((DrawerItem) adapter.getItem(i)).getItemName());
		}
		return names;
	}

	private void clickDrawerItem(String name)
	{
		// Clicks every item with the name through the shadow ListView and does nothing when none
		// matches. The page it opens is not followed.
		ListView drawer = m_portal.get().findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
		{
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof DrawerItem && ((DrawerItem) item).getItemName().equals(name))
				shadowOf(drawer).performItemClick(i);
		}
	}

	/** The page activity that the portal started for the request, opened, as its WebView. */
	private WebView openSignInPage(int requestCode) throws Exception
	{
		// Reading the start removes it from the portal's record, so a second call would read the
		// next start.
		ShadowActivity.IntentForResult started = shadowOf(m_portal.get()).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		DisneyIDWebActivity activity = Robolectric.buildActivity(DisneyIDWebActivity.class, started.intent).setup().get();
		// The WebView sits in the activity's mDisneyIDWebView field, which is read by reflection.
		return ((DisneyIDWebView) field(activity, "mDisneyIDWebView")).getWebView();
	}

	/**
	 * Plays the sign-in page in the service's hidden WebView until the condition holds: it gets
	 * ready once loaded, and answers each call that it is asked with its session. The service asks
	 * from its own threads, one call at a time.
	 */
	private void playPage(Callable<Boolean> condition) throws Exception
	{
		// The path is LoginManager's m_DIDWeb, then its service, then the service's
		// DisneyIDWebView. It is read on each call because every test resets LoginManager.
		Object service = field(field(LoginManager.getInstance(), "m_DIDWeb"), "mDisneyIDWebService");
		WebView page = ((DisneyIDWebView) field(service, "mDisneyIDWebView")).getWebView();
		waitFor(() -> {
			// Only the last loaded URL is visible, which is enough only while the service asks one
			// call at a time.
			String call = shadowOf(page).getLastLoadedUrl();
			if (call != null && !call.equals(TAKEN))
			{
				// TAKEN is loaded before the answer, not after it, so a call that the service
				// loads in reply to the answer is not overwritten and is read in a later round.
				page.loadUrl(TAKEN);
				// An https URL is the page itself loading, while calls to the script arrive as
				// URLs naming did functions. A call not listed here is marked read and left
				// unanswered.
				if (call.startsWith("https:"))
					bridge(page, "onReady");
				else if (call.contains("did.isLoggedIn"))
					bridge(page, "isLoggedInResult", m_pageGuest != null);
				else if (call.contains("did.silentLogin"))
					bridge(page, "onSilentLoginSuccess", m_pageGuest);
				else if (call.contains("did.forceTokenRefresh"))
					bridge(page, "onRefreshTokenSuccess", m_pageGuest);
				else if (call.contains("did.logout"))
				{
					// Logout drops the held session, so later isLoggedIn calls answer false.
					m_pageGuest = null;
					bridge(page, "onLogout", "");
				}
			}
			return condition.call();
		});
	}

	/** Calls the page's DIDBridge, as the page's script does. */
	private static void bridge(WebView page, String name, Object... args) throws Exception
	{
		// Every declared method with the name is invoked, and superclass methods are not searched.
		// The args must fit the method's parameters, or invoke throws IllegalArgumentException.
		Object bridge = shadowOf(page).getJavascriptInterface("DIDBridge");
		for (Method method : bridge.getClass().getDeclaredMethods())
		{
			if (method.getName().equals(name))
			{
				method.setAccessible(true);
				method.invoke(bridge, args);
			}
		}
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void setStatic(String name, Object value) throws Exception
	{
		Field field = LoginManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static long now()
	{
		// Returns seconds, the unit that guest() uses for creationTime beside a ttl of 3600.
		return System.currentTimeMillis() / 1000L;
	}

	/** The guest that the page hands over: what LoginManager reads, and a token of an hour from creationTime. */
	private static String guest(String swid, String accessToken, long creationTime)
	{
		// The refresh token and client id are the same for every guest; only the swid, the access
		// token and the creation time vary.
		return "{\"token\":{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"REFRESH-1\",\"swid\":\"" + swid + "\","
				+ "\"clientId\":\"CLIENT-1\",\"isOk\":true,\"creationTime\":" + creationTime + ",\"ttl\":3600},"
				+ "\"profile\":{\"email\":\"pat@example.org\"},\"displayName\":{\"displayName\":\"Pat\"},"
				+ "\"loginAuthorized\":true,\"action\":\"login\"}";
	}
}
