/*
 * Robolectric tests of the referral store activity, run against a local ReferralStoreServer on a
 * free port. Setup puts the boot and config URLs in system properties, and open() copies them into
 * the intent's extras, so a test can change a URL before it calls open(). firstPage() polls until
 * the WebView records its first load, because the config is fetched off the main thread. The tests
 * drive the WebViewClient by hand to check the config script, the fallback and offline pages,
 * analytics links and market links.
 */
package com.velvilix.referralstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velvilix.referralstore.stub.ReferralStoreServer;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs with a plain Application instead of the manifest's, so the activity starts without the
 * app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DMNReferralStoreActivityTest
{
	private ReferralStoreServer m_server;
	private DMNReferralStoreActivity m_activity;
	private WebView m_webView;

	@Before
	public void startStandIn() throws Exception
	{
		// Port 0 lets the server take any free port, and getPort() gives the one it took.
		m_server = new ReferralStoreServer(0);
		String host = "http://127.0.0.1:" + m_server.getPort() + "/mobilenetwork/referralstore/";
		System.setProperty("referralstore_boot_url", host + "bootstrap/");
		System.setProperty("referralstore_gcs_url", host + "v1/config");
	}

	@After
	public void stopStandIn()
	{
		m_server.stop();
		// The properties are cleared so that a URL changed by one test does not carry over to the
		// next.
		System.clearProperty("referralstore_boot_url");
		System.clearProperty("referralstore_gcs_url");
	}

	/** Starts the store with the extras that TransitionManager.openReferralStore() passes. */
	private ShadowWebView open()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, DMNReferralStoreActivity.class);
		intent.putExtra("boot_url", System.getProperty("referralstore_boot_url"));
		intent.putExtra("gcs_url", System.getProperty("referralstore_gcs_url"));
		intent.putExtra("app_id", context.getPackageName());
		m_activity = Robolectric.buildActivity(DMNReferralStoreActivity.class, intent).setup().get();
		// The WebView is expected as the first child of the content view.
		m_webView = (WebView) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(m_webView);
	}

	/** Waits for the config fetch to call back and the WebView to load its first page. */
	private String firstPage(ShadowWebView web) throws InterruptedException
	{
		// Polls at most 500 times with 20 ms sleeps, which is about 10 s. Each round idles the
		// main looper so callbacks posted by the background fetch run. It gives null if nothing
		// has loaded by then.
		for (int i = 0; i < 500 && web.getLastLoadedUrl() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return web.getLastLoadedUrl();
	}

	@Test
	public void opensTheStoreAndHandsItTheConfig() throws Exception
	{
		ShadowWebView web = open();
		String bootUrl = System.getProperty("referralstore_boot_url");
		assertEquals(bootUrl, firstPage(web));

		// The page is finished by hand because Robolectric's WebView only records loads and runs
		// no page.
		web.getWebViewClient().onPageFinished(m_webView, bootUrl);

		String script = web.getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:getGCSData(") && script.endsWith(");"));
		// Cuts off the "javascript:getGCSData(" prefix and the 2-character ");" suffix, leaving
		// the JSON argument.
		JSONObject config = new JSONObject(script.substring("javascript:getGCSData(".length(), script.length() - 2));
		assertEquals("http://127.0.0.1:" + m_server.getPort() + "/mobilenetwork/referralstore/storefronts/kids/", config.getString("storeURL"));
		assertEquals("More apps", config.getString("title"));
	}

	@Test
	public void fallsBackToTheDefaultStoreWhenTheConfigCannotBeFetched() throws Exception
	{
		// Binds a free port and closes it at once, so nothing listens there and the config fetch
		// fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("referralstore_gcs_url", "http://127.0.0.1:" + closed.getLocalPort() + "/mobilenetwork/referralstore/v1/config");

		assertEquals("http://referralstore-cdn.example/mobilenetwork/referralstore/default_store/", firstPage(open()));
	}

	@Test
	public void showsTheOfflinePageWithNoNetwork() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// No polling is needed here, since the offline page is expected to load during setup.
		assertEquals("file:///android_asset/offline.html", open().getLastLoadedUrl());
		assertNotNull(m_activity.getAssets().open("offline.html"));
	}

	@Test
	public void logsAnAnalyticsLinkAsAnAdActionAndConsumesIt() throws Exception
	{
		ShadowWebView web = open();
		firstPage(web);
		// Clears the logs so that the first DMOAnalytics line is the one from the link.
		ShadowLog.clear();

		// True means the client consumed the link. The query is decoded, so %20 comes back as a
		// space in "Space Letters".
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(m_webView, "dmoanalytics://event?creative=Space%20Letters&offer=com.example.spaceletters"));

		String logged = ShadowLog.getLogsForTag("DMOAnalytics").get(0).msg;
		assertTrue(logged, logged.startsWith("ad_action "));
		JSONObject event = new JSONObject(logged.substring("ad_action ".length()));
		assertEquals("Space Letters", event.getString("creative"));
		assertEquals("com.example.spaceletters", event.getString("offer"));
		// The type "Tap" is not in the link, so it is expected to be added by the client.
		assertEquals("Tap", event.getString("type"));
	}

	@Test
	public void startsTheStoreAppForAMarketLink() throws Exception
	{
		ShadowWebView web = open();
		firstPage(web);

		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(m_webView, "market://details?id=com.example.spaceletters"));

		Intent started = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.example.spaceletters", started.getDataString());
	}

	@Test
	public void staysOpenForAMarketLinkWithNoStoreApp() throws Exception
	{
		ShadowWebView web = open();
		firstPage(web);
		// From here on, starting an activity that nothing resolves throws. The test still expects
		// the market link to be consumed without the exception escaping.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(m_webView, "market://details?id=com.example.spaceletters"));
	}
}
