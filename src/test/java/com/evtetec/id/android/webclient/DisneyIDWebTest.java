package com.evtetec.id.android.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The sign-in client's jobs as the portal uses them. The sign-in page is not rebuilt: each test
 * plays its part by calling DIDBridge as the page would, with guest JSON made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DisneyIDWebTest
{
	private static final String SERVICE_ERROR = "The sign-in service is not available right now. Please try again later.";
	private static final String SSO_URL = "https://stg.registerdisney.go.com";

	private final List<DisneyIDWebResponse> m_responses = new ArrayList<>();
	private Activity m_host;
	private DisneyIDWeb m_web;
	private ServiceController<DisneyIDWebService> m_service;

	@Before
	public void setUp()
	{
		DisneyIDGuest.getInstance().clear();
		m_host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		if (m_web != null)
		{
			m_web.stop();
		}
		if (m_service != null)
		{
			m_service.destroy();
		}
		DisneyIDWebConfig.setSsoEnabled(false);
	}

	@Test
	public void signInDeliversTheGuestToTheCaller() throws Exception
	{
		startPortal(() -> {});
		m_web.login();
		DisneyIDWebView page = openPage(DisneyIDWeb.REQUEST_LOGIN);
		assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().contains("&page=login"));

		page.getDIDBridge().onReady();
		page.getDIDBridge().onLogin(guest("TOKEN-1", now(), 3600));
		idle();

		assertNull(response(DisneyIDWeb.REQUEST_LOGIN, DisneyIDWeb.RESULT_LOGGED_IN).getError());
		JSONObject guest = DisneyIDGuest.getInstance().getGuestJSON();
		assertEquals("{SWID-1}", guest.getJSONObject("token").getString("swid"));
		assertEquals("TOKEN-1", guest.getJSONObject("token").getString("access_token"));
		assertEquals("Parent", guest.getJSONObject("displayName").getString("displayName"));
	}

	/** The sign-on assertion that a sign-in leaves is kept in the app's own files, where the next page finds it. */
	@Test
	public void theSignOnAssertionIsKeptInTheAppsOwnFiles() throws Exception
	{
		DisneyIDWebConfig.setSsoEnabled(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startPortal(() -> {});
		m_web.login();
		DisneyIDWebView page = openPage(DisneyIDWeb.REQUEST_LOGIN);
		CookieManager.getInstance().setCookie(SSO_URL, "ssoAssertion=SSO-1");
		page.getDIDBridge().onLogin(guest("TOKEN-1", now(), 3600));
		idle();

		CookieManager.getInstance().removeAllCookie();
		m_web.login();
		openPage(DisneyIDWeb.REQUEST_LOGIN);
		assertEquals("ssoAssertion=SSO-1", CookieManager.getInstance().getCookie(SSO_URL));
		assertEquals("SSO-1", new String(Files.readAllBytes(new File(m_host.getFilesDir(), "sso.dat").toPath())));
	}

	/** Two quick back presses on a popup the page opened close the popup and leave the page. */
	@Test
	public void twoBackPressesOnAPopupCloseOnlyThePopup() throws Exception
	{
		startPortal(() -> {});
		m_web.login();
		DisneyIDWebActivity activity = openActivity(DisneyIDWeb.REQUEST_LOGIN);
		WebView webView = pageOf(activity).getWebView();
		shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
				new Handler(Looper.getMainLooper()).obtainMessage(0, webView.new WebViewTransport()));
		idle();

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();

		assertEquals(1, ((ViewGroup) webView.getParent()).getChildCount());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void signOutRunsInTheBoundServiceAndDropsTheGuest() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> {});
		DisneyIDGuest.getInstance().update(guest("TOKEN-1", now(), 3600));
		m_web.logout();
		awaitPageCall(page, "did.logout()");
		assertNull(shadowOf(m_host).getNextStartedActivity());

		page.getDIDBridge().onLogout("");
		idle();

		response(DisneyIDWeb.REQUEST_LOGOUT, DisneyIDWeb.RESULT_LOGGED_OUT);
		assertFalse(DisneyIDGuest.getInstance().hasGuest());
	}

	/** Offline, a sign-out made before the service connects waits for it and runs there. */
	@Test
	public void anOfflineSignOutBeforeTheServiceConnectsRunsInTheService() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> {});
		m_web.stop();
		shadowOf((ConnectivityManager) m_host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m_web = new DisneyIDWeb(m_host, m_responses::add, connection(() -> {}));
		m_web.start();
		m_web.logout();
		awaitPageCall(page, "did.logout()");

		page.getDIDBridge().onLogout("");
		idle();
		response(DisneyIDWeb.REQUEST_LOGOUT, DisneyIDWeb.RESULT_LOGGED_OUT);
	}

	@Test
	public void silentLoginRunsWhenTheServiceConnects() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> m_web.silentLogin());
		awaitPageCall(page, "did.silentLogin");
		assertNull(shadowOf(m_host).getNextStartedActivity());

		page.getDIDBridge().onSilentLoginSuccess(guest("TOKEN-1", now(), 3600));
		idle();

		assertNull(response(DisneyIDWeb.REQUEST_SILENT_LOGIN, DisneyIDWeb.RESULT_LOGGED_IN).getError());
		assertEquals("TOKEN-1", DisneyIDGuest.getInstance().getGuestJSON().getJSONObject("token").getString("access_token"));
	}

	/** After unbind() and bind() again, a silent login runs in the service once more. */
	@Test
	public void silentLoginRunsInTheServiceAfterARebind() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> {});
		m_web.unbind();
		m_web.bind();
		idle();
		m_web.silentLogin();
		awaitPageCall(page, "did.silentLogin");
		assertNull(shadowOf(m_host).getNextStartedActivity());
	}

	@Test
	public void anExpiringTokenIsRefreshedAndReplaced() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> m_web.silentLogin());
		awaitPageCall(page, "did.silentLogin");
		page.getDIDBridge().onSilentLoginSuccess(guest("TOKEN-1", now() - 3600, 3600));

		awaitPageCall(page, "did.forceTokenRefresh");
		page.getDIDBridge().onRefreshTokenSuccess(guest("TOKEN-2", now(), 3600));
		idle();

		response(DisneyIDWeb.REQUEST_REFRESH_TOKEN, DisneyIDWeb.RESULT_LOGGED_IN);
		JSONObject guest = DisneyIDGuest.getInstance().getGuestJSON();
		assertEquals("TOKEN-2", guest.getJSONObject("token").getString("access_token"));
		assertEquals("Parent", guest.getJSONObject("displayName").getString("displayName"));
	}

	@Test
	public void aBrokenGuestFromTheSilentLoginReachesTheCallerAsAnError() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> m_web.silentLogin());
		awaitPageCall(page, "did.silentLogin");

		page.getDIDBridge().onSilentLoginSuccess("{\"profile\":{}}");
		idle();

		DisneyIDWebRequestError error = response(DisneyIDWeb.REQUEST_SILENT_LOGIN, DisneyIDWeb.RESULT_ERROR).getError();
		assertEquals(DisneyIDWeb.RESULT_ERROR, error.getErrorCode());
		assertEquals(SERVICE_ERROR, error.getErrorMessage());
	}

	@Test
	public void anOfflineStartReachesTheCallerAsANetworkError() throws Exception
	{
		shadowOf((ConnectivityManager) m_host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m_web = new DisneyIDWeb(m_host, m_responses::add);
		m_web.start();
		m_service = Robolectric.buildService(DisneyIDWebService.class).create().startCommand(0, 1);
		idle();

		DisneyIDWebRequestError error = response(DisneyIDWeb.REQUEST_IS_LOGGED_IN, DisneyIDWeb.RESULT_NETWORK_ERROR).getError();
		assertEquals(DisneyIDWeb.RESULT_NETWORK_ERROR, error.getErrorCode());
		assertEquals(SERVICE_ERROR, error.getErrorMessage());
	}

	@Test
	public void editProfileOpensTheProfilePage() throws Exception
	{
		startPortal(() -> {});
		DisneyIDGuest.getInstance().update(guest("TOKEN-1", now(), 3600));
		m_web.updateProfile();
		DisneyIDWebView page = openPage(DisneyIDWeb.REQUEST_UPDATE_PROFILE);
		assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().contains("&page=update-profile"));

		page.getDIDBridge().onReady();
		page.getDIDBridge().onUpdate(guest("TOKEN-1", now(), 3600));
		idle();

		response(DisneyIDWeb.REQUEST_UPDATE_PROFILE, DisneyIDWeb.RESULT_PROFILE_OK);
	}

	/** The page's stored values come back to it as numbers, a long timestamp among them. */
	@Test
	public void storedNumbersAreReadBackByThePage() throws Exception
	{
		DisneyIDWebView page = startPortal(() -> {});
		page.getDIDBridge().writeLocalData("{\"cookieName\":{\"lastVisit\":\"1700000000000\",\"count\":\"7\"}}");
		page.getDIDBridge().readLocalData("{\"cookieName\":{\"lastVisit\":\"\",\"count\":\"\"},\"optCallback\":\"cb\"}");
		idle();

		String url = shadowOf(page.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.contains("\"lastVisit\":1700000000000") && url.contains("\"count\":7"));
	}

	/**
	 * The portal's start: the service comes up and its page answers the start-up check (no
	 * session yet); then the caller's DisneyIDWeb starts with its silent connection, which runs
	 * onConnected once the service is bound.
	 */
	private DisneyIDWebView startPortal(Runnable onConnected) throws Exception
	{
		m_service = Robolectric.buildService(DisneyIDWebService.class).create().startCommand(0, 1);
		DisneyIDWebView page = pageOf(m_service.get());
		page.getDIDBridge().onReady();
		awaitPageCall(page, "did.isLoggedIn");
		page.getDIDBridge().isLoggedInResult(false);
		idle();

		shadowOf(m_host.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(m_host, DisneyIDWebService.class), m_service.get().onBind(null));
		m_web = new DisneyIDWeb(m_host, m_responses::add, connection(onConnected));
		m_web.start();
		idle();
		return page;
	}

	private static DisneyIDWeb.DisneyIDWebSilentServiceConnection connection(Runnable onConnected)
	{
		return new DisneyIDWeb.DisneyIDWebSilentServiceConnection()
		{
			@Override
			public void onServiceConnected()
			{
				onConnected.run();
			}

			@Override
			public void onServiceDisconnected()
			{
			}
		};
	}

	private DisneyIDWebView openPage(int requestCode) throws Exception
	{
		return pageOf(openActivity(requestCode));
	}

	/** Checks that the caller opened the page activity for the request, and opens it. */
	private DisneyIDWebActivity openActivity(int requestCode)
	{
		ShadowActivity.IntentForResult started = shadowOf(m_host).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(DisneyIDWebActivity.class.getName(), started.intent.getComponent().getClassName());
		DisneyIDWebActivity activity = Robolectric.buildActivity(DisneyIDWebActivity.class, started.intent).setup().get();
		idle();
		return activity;
	}

	private static DisneyIDWebView pageOf(Object host) throws Exception
	{
		Field field = host.getClass().getDeclaredField("mDisneyIDWebView");
		field.setAccessible(true);
		return (DisneyIDWebView) field.get(host);
	}

	/** Requests run on the service's own threads; waits until one asks the page for the call. */
	private static void awaitPageCall(DisneyIDWebView page, String call) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			idle();
			String url = shadowOf(page.getWebView()).getLastLoadedUrl();
			if (url != null && url.contains(call))
			{
				return;
			}
			Thread.sleep(10);
		}
		fail("The page was never asked for " + call);
	}

	/** The last response the caller got for the request, checked for its code. */
	private DisneyIDWebResponse response(int requestCode, int responseCode)
	{
		for (int i = m_responses.size() - 1; i >= 0; i--)
		{
			if (m_responses.get(i).getRequest().getRequestCode() == requestCode)
			{
				assertEquals(responseCode, m_responses.get(i).getResponseCode());
				return m_responses.get(i);
			}
		}
		throw new AssertionError("No response to " + requestCode + " in " + m_responses);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long now()
	{
		return System.currentTimeMillis() / 1000L;
	}

	private static String guest(String accessToken, long creationTime, int ttl)
	{
		return "{\"token\":{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"REFRESH-1\",\"swid\":\"{SWID-1}\","
				+ "\"clientId\":\"PLACEHOLDER-CLIENT\",\"isOk\":true,\"creationTime\":" + creationTime + ",\"ttl\":" + ttl + "},"
				+ "\"profile\":{\"email\":\"parent@example.com\"},\"displayName\":{\"displayName\":\"Parent\"},"
				+ "\"loginAuthorized\":true,\"action\":\"login\"}";
	}
}
