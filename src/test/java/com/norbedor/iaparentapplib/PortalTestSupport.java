/*
 * Drives the game and its parent portal under Robolectric for the portal's tests. startBackend
 * points the app at one local backend per JVM, and startGame followed by openPortal brings up the
 * game and the portal that it starts. signIn and waitFor push sign-in state through and run the UI
 * thread until a result shows, while follow delivers the pages the portal starts. settleRequests
 * must run before a portal is torn down, which closePortal and signOutAndClose both do, so that
 * requests still out on threads running RESTClient code answer into the portal that made them.
 */
package com.norbedor.iaparentapplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evtetec.id.android.webclient.DisneyIDWebService;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.norbedor.iaparentapplib.web.RESTClient;
import com.pelvaza.backend.PelvazaBackend;
import com.pelvaza.mickeysmathgalaxy.MickeysMathGalaxyActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the parent portal the way the game does, for the portal's tests: the game activity starts
 * under its application (which loads the native core), then PPAppHelper.SwitchToParentApp(true).
 * Keep every test that loads the native core on the same Robolectric config (SDK 35, the manifest's
 * application), so that the library binds once per JVM.
 */
public final class PortalTestSupport
{
	/**
	 * Created by the first startBackend call and kept for the rest of the JVM; every later call
	 * reuses it.
	 */
	private static PelvazaBackend s_backend;

	private PortalTestSupport() {}

	/** The backend replacement on a free port (one per JVM), with the app's server setting pointed at it. */
	public static PelvazaBackend startBackend() throws Exception
	{
		// Port 0 lets the system pick a free port. The server is made only once, but useServer
		// runs on every call because RESTClient's statics may have been reset or pointed elsewhere
		// since.
		if (s_backend == null)
			s_backend = new PelvazaBackend(0);
		useServer(s_backend.getUrl());
		return s_backend;
	}

	public static ActivityController<MickeysMathGalaxyActivity> startGame()
	{
		return Robolectric.buildActivity(MickeysMathGalaxyActivity.class).setup();
	}

	/**
	 * The portal that the game opens, created, started and resumed. The host binds the sign-in
	 * service that the portal connects to, as the device would.
	 */
	public static ActivityController<MainActivityLib> openPortal(Activity game)
	{
		// The service is registered with the application's shadow before the portal is set up, so
		// that a bind made while the portal starts connects to this instance.
		DisneyIDWebService signIn = Robolectric.buildService(DisneyIDWebService.class).create().get();
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(game, DisneyIDWebService.class), signIn.onBind(null));
		// SwitchToParentApp starts the portal from the game, and Robolectric only records that
		// start. The intent is read back and the portal is built from it, which keeps the extras
		// the game put on it.
		PPAppHelper.SwitchToParentApp(true);
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivityLib.class, intent).setup();
	}

	/** Leaves the portal for the game, as its back button does on the last page, and destroys it. */
	public static void closePortal(ActivityController<MainActivityLib> portal)
	{
		// Settling first lets answers that are still out land while the portal exists; destroying
		// first would let them arrive after the portal is gone.
		settleRequests();
		PPAppHelper.ReturnToGame();
		portal.pause().stop().destroy();
	}

	/** Signs the parent out, where one is signed in, and closes the portal. */
	public static void signOutAndClose(ActivityController<MainActivityLib> portal)
	{
		// With no parent signed in there is no logout to send, and only the portal is closed.
		if (LoginManager.getInstance().isLoggedIn())
		{
			settleRequests();
			LoginManager.getInstance().logout();
		}
		closePortal(portal);
	}

	/**
	 * Lets the requests that are still out come back, and their answers run on the UI thread, so
	 * that none answers into a closed portal or the next test.
	 */
	static void settleRequests()
	{
		try
		{
			// Each round sleeps 20 ms so new requests can start. It then joins, for up to 10 s
			// each, every thread whose stack holds a frame of RESTClient or of a class nested in
			// it, and runs the UI thread so their answers are handled. A round that finds no such
			// thread ends the loop. At most 20 rounds run, so a chain of requests that keeps
			// starting new ones stops being waited on after that.
			boolean waited = true;
			for (int round = 0; waited && round < 20; round++)
			{
				Thread.sleep(20);
				waited = false;
				for (Thread thread : Thread.getAllStackTraces().keySet())
				{
					for (StackTraceElement frame : thread.getStackTrace())
					{
						if (frame.getClassName().startsWith(RESTClient.class.getName()))
						{
							thread.join(10000);
							waited = true;
							// One matching frame is enough; the break leaves only this thread's
							// frame loop, and the scan goes on to the next thread.
							break;
						}
					}
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt fails the test instead of letting the wait end early unnoticed.
			throw new AssertionError(e);
		}
	}

	/** Delivers the pages that the portal opened (intents to itself) and settles the UI thread. */
	public static void follow(ActivityController<MainActivityLib> portal)
	{
		Intent intent;
		// getNextStartedActivity removes each intent as it is read, so the loop drains them all.
		// Intents aimed at other activities are dropped without being delivered.
		while ((intent = shadowOf(portal.get()).getNextStartedActivity()) != null)
		{
			if (MainActivityLib.class.getName().equals(intent.getComponent().getClassName()))
				portal.newIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Signs a parent in as the sign-in client's answer does (LoginManager.processLoginResponse), and
	 * waits for the child-profile refresh that follows.
	 */
	public static void signIn(String swid, String name) throws Exception
	{
		// This is a one-element array because the listener lambda can capture only effectively
		// final locals. The listener is added before the response is processed, so a refresh that
		// finishes at once is not missed.
		final boolean[] refreshed = { false };
		EventListener listener = (event, properties) -> refreshed[0] = true;
		DataManager.getInstance().addListener(DataManager.EVT_ChildProfilesLoaded, listener);
		JSONObject guest = new JSONObject()
			.put("token", new JSONObject().put("swid", swid).put("access_token", "token-" + swid)
				.put("refresh_token", "refresh-" + swid).put("clientId", "client"))
			.put("displayName", new JSONObject().put("displayName", name))
			.put("profile", new JSONObject().put("email", name.toLowerCase() + "@example.org"))
			.put("action", "login");
		// The access token is built as "token-" plus the swid, for example "token-{parent-1}", so
		// a test can tell this stored sign-in from a token the sign-in page hands over.
		LoginManager.getInstance().processLoginResponse(guest);
		waitFor(() -> refreshed[0]);
		DataManager.getInstance().removeListener(DataManager.EVT_ChildProfilesLoaded, listener);
	}

	/** Runs the UI thread until the condition holds (work on other threads included), or fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// The UI thread runs before each check, so a condition that pending work makes true
			// passes on the first round. The 10 ms sleep between rounds gives other threads time
			// to post their work.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 10 s");
			Thread.sleep(10);
		}
	}

	/**
	 * Sets the app's server URL setting and gives RESTClient the state of a fresh start, which its
	 * statics otherwise keep for the JVM: it reads the setting again and takes new requests.
	 */
	public static void useServer(String url) throws Exception
	{
		// Nulling both statics makes RESTClient read the setting again on its next use.
		// getDeclaredField throws NoSuchFieldException if either field is renamed.
		System.setProperty("LIB_server_url", url);
		for (String name : new String[] { "m_serverUrl", "m_instance" })
		{
			Field field = RESTClient.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
