/*
 * Collects analytics events in memory and posts them in batches as JSON to a configured insights
 * URL from a background thread. Every public log method builds a string map, logDisneyEvent adds
 * device, app, install and carrier fields, and logEvent queues it under mLock, starting or waking
 * the sender thread. Events queue without sending until start supplies the URL, and a connectivity
 * receiver tracks reachability and restarts the thread when the network returns with events
 * pending. The single instance is created lazily with double-checked locking on a volatile field.
 */
package com.evtetec.id.android.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evtetec.id.android.webclient.DisneyIDWebRequest;
import com.evtetec.id.android.webclient.DisneyIDWebUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisneyIDNewRelicInsightsLogger {

	// Default values
	private static final String mAccountKey = "YOUR_NEW_RELIC_INSERT_KEY";

	private String mCarrier;
	private Context mContext;
	private String mClientID;
	/**
	 * Pending events, guarded by mLock; the sender thread swaps in a new list rather than editing
	 * it in place.
	 */
	private ArrayList<JSONObject> mEvents = new ArrayList<JSONObject>();
	private static volatile DisneyIDNewRelicInsightsLogger sInstance;
	/**
	 * Guards the queue, thread and reachability fields and also serves as the monitor the sender
	 * waits on.
	 */
	private static final Object mLock = new Object();
	private String mLoggingURL;
	private final Reachability mReachability = new Reachability();
	private boolean mInternetIsReachable;
	private Thread mThread;
	private String mUuid;

	private String getClientID() {
		return mClientID;
	}

	public static DisneyIDNewRelicInsightsLogger getInstance(Context context) {
		if (sInstance == null) {
			synchronized (mLock) {
				// The volatile field plus this second test keeps concurrent first calls from
				// creating two loggers.
				if (sInstance == null) {
					DisneyIDNewRelicInsightsLogger instance = new DisneyIDNewRelicInsightsLogger();
					instance.init(context);
					sInstance = instance;
				}
			}
		}
		return sInstance;
	}

	private String getLoggingURL() {
		return mLoggingURL;
	}

	private void init(Context context) {
		// Uses the application context so the registered receiver and stored context do not hold
		// an Activity.
		mContext = context.getApplicationContext();
		mContext.registerReceiver(mReachability, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		SharedPreferences prefs = mContext.getSharedPreferences("DisneyID", 
				Context.MODE_PRIVATE);
		mUuid = prefs.getString("newrelic.uuid", null);
		// The UUID is created once and persisted, so the installation event is logged only when no
		// id was saved; it is queued before start sets a URL, so it waits in memory, and mCarrier
		// is not yet set, so that event carries no carrier field.
		if (mUuid == null) {
			mUuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("newrelic.uuid", mUuid);
			editor.apply();

			logInstallation();
		}

		mCarrier = mReachability.determineCarrier();
		mInternetIsReachable = mReachability.isConnected();

	}

	private void logEvent(JSONObject eventData) {

		if (eventData.has("eventType") == false) {
			throw new IllegalArgumentException("Invalid eventData parameter, eventData needs to include a \"eventType\" key value pair.");
		}

		synchronized (mLock) {
			// max N records cached
			if (mEvents.size() > 10000) {
				mEvents.remove(0);
			}
			mEvents.add(eventData);

			// Only send once a logging URL is set and the network is reachable
			if ((getLoggingURL() != null) && mInternetIsReachable) {
				if (mThread == null) {
					mThread = new LoggerThread();
					mThread.start();
				}
				// Wakes the sender if it is waiting for events.
				mLock.notify();
			}
		}
	}

	private void setClientID(String clientID) {
		mClientID = clientID;
	}

	private void setLoggingURL(String url) {
		mLoggingURL = url;
	}

	public String getAccountKey() {
		return mAccountKey;
	}

	public void logDisneyEvent(HashMap<String, String> eventData) throws JSONException {
		JSONObject data = new JSONObject(eventData);

		// These fields are added after the caller's map, so they replace any caller values under
		// the same keys.
		data.put("eventType", "DisneyIDMobile"); // required by logEvent
		data.put("systemVendor", "Android");
		data.put("systemName", Build.MANUFACTURER);
		data.put("systemVersion", Build.VERSION.RELEASE);
		data.put("systemModel", Build.MODEL);

		try {
			// Any failure reading package info is ignored and the event is sent without
			// application name and version.
			Context context = mContext.getApplicationContext();
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			data.put("applicationName", info.packageName);
			data.put("applicationVersion", info.versionName);
		}
		catch (Exception ex) {
		}

		if (getClientID() != null) {
			data.put("clientId", getClientID());
		}

		if (mUuid != null) {
			data.put("installUUID", mUuid);
		}

		if (mCarrier != null) {
			data.put("carrier", mCarrier);
		}

		data.put("MobileSDKVersion", DisneyIDWebUtils.getVersion());

		logEvent(data);
	}

	public void logDispatchEvent(JSONObject dispatchData) throws JSONException {
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("subType", "dispatch");
		eventData.put("method", dispatchData.getString("method"));
		eventData.put("status", dispatchData.optString("status"));

		JSONObject data = dispatchData.getJSONObject("data");
		// For EXCEPTION dispatches every key of error_description is copied as a top-level string
		// field; getJSONObject throws JSONException if data or error_description is missing.
		if ((data != null) && "EXCEPTION".equals(data.optString("category"))) {
			JSONObject error_description = data.getJSONObject("error_description");
			Iterator<String> iterator = error_description.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				eventData.put(key, error_description.optString(key));
			}
		}

		logDisneyEvent(eventData);
	}

	public void logInstallation() {
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("subType", "installation");
		try {
			logDisneyEvent(eventData);
		}
		catch (JSONException je) {
		}
	}

	public void logRequestWaitTimeout(DisneyIDWebRequest webRequest) {
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("subType", "requestWaitTimeout");
		eventData.put("requestCode", DisneyIDWebUtils.getRequestCodeStr(webRequest.getRequestCode()));
		try {
			logDisneyEvent(eventData);
		}
		catch (JSONException je) {
		}

	}

	public void logStartup() {
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("subType", "startup");
		try {
			logDisneyEvent(eventData);
		}
		catch (JSONException je) {
		}
	}

	public void start(String newRelicLoggingUrl, String clientId) {
		synchronized (mLock) {
			// Because the URL is set before logging startup, the startup event itself starts the
			// sender when the network is up, flushing anything queued earlier.
			setLoggingURL(newRelicLoggingUrl);
			setClientID(clientId);

			logStartup();
		}
	}

	public void term() {
		try {
			// Throws IllegalArgumentException if already unregistered, which is ignored so term
			// can run more than once.
			mContext.unregisterReceiver(mReachability);
		}
		catch (IllegalArgumentException iae) {
		}

		synchronized (mLock) {
			if (mThread != null) {
				// Interrupting ends the wait or sleep with InterruptedException, which the outer
				// catch absorbs before the finally clears mThread.
				mThread.interrupt();
			}
		}
	}

	private class LoggerThread extends Thread {

		public LoggerThread() {
			// name the thread
			super("DisneyIDNewRelicInsightsLogger");
		}

		@Override
		public void run() {

			try {
				HttpClient httpClient = new DefaultHttpClient();
				while (!Thread.currentThread().isInterrupted()) {
					String url;
					ArrayList<JSONObject> pendingEvents;

					synchronized (mLock) {
						// Wait for events or connectivity; quit if there is still nothing to send
						if (!mInternetIsReachable || (mEvents.size() == 0)) {
							mLock.wait(1000 * 60 * 5);
							// check again after waking up
							if (!mInternetIsReachable || (mEvents.size() == 0)) {
								return;
							}
						}

						// Grab as many events as possible (up to 1000)
						int count = Math.min(mEvents.size(), 1000);

						// For example 2500 queued events send 1000 now and leave 1500 for the next
						// pass.
						pendingEvents = new ArrayList<JSONObject>(mEvents.subList(0, count));
						mEvents = new ArrayList<JSONObject>(mEvents.subList(count, mEvents.size()));

						// The URL is copied under the lock so the post uses one consistent value
						// even if start changes it.
						url = mLoggingURL;
					}

					boolean success = false;
					try {
						JSONArray jsonArray = new JSONArray(pendingEvents);
						HttpPost httpPost = new HttpPost(url);
						httpPost.setHeader("Content-Type", "application/json");
						httpPost.setHeader("X-Insert-Key", getAccountKey());
						httpPost.setHeader("Accepts", "text/plain, application/json");
						StringEntity stringEntity = new StringEntity(jsonArray.toString(), "UTF-8");
						stringEntity.setContentEncoding("UTF-8");
						stringEntity.setContentType("application/json");
						httpPost.setEntity(stringEntity);

						HttpResponse response = httpClient.execute(httpPost);
						int statusCode = response.getStatusLine().getStatusCode();
						long length = response.getEntity().getContentLength();
						// An unknown content length reports -1 and so passes this check.
						if ((statusCode == HttpStatus.SC_OK) && (length < 1000)) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}

							// an oversized response body stops the thread
							if (builder.length() > 1000) {
								return;
							}

							try {
								JSONObject jobj = new JSONObject(builder.toString());
								// Only a JSON body with success true counts; other 200 responses
								// take the slower 5 minute pause.
								if (jobj.optBoolean("success")) {
									success = true;
								}
							}
							catch (JSONException je) {
							}
						}
					}
					catch (ConnectException ce) {
						// put the events back in front of the queue and wait for connectivity
						synchronized (mLock) {
							// Prepending keeps the original order; the cleared reachability flag
							// then makes the next pass wait and exit unless the receiver reports
							// connectivity.
							pendingEvents.addAll(mEvents);
							mEvents = pendingEvents;
							mInternetIsReachable = false;
						}
					}
					catch (IOException e) {
					}

					// Sleeping holds no lock, so events keep queuing; this sets the minimum gap
					// between batches.
					Thread.sleep(success ? 60 * 1000 : 60 * 1000 * 5); // success: 1 min; failure: 5 mins
				}
			}
			catch (Exception e) {
			}
			finally {
				synchronized (mLock) {
					// Clearing mThread on every exit lets logEvent or the receiver start a fresh
					// sender.
					mThread = null;
				}
			}

		}

	}

	private class Reachability extends BroadcastReceiver {
		/**
		 * Determine the current connection type.
		 * 
		 * @return "wifi", the mobile network operator name, or "unknown"
		 */
		public String determineCarrier() {
			String carrier = "unknown";
			ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((wifi != null) && wifi.isConnected()) {
				carrier = "wifi";
			}
			else {
				NetworkInfo dataNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if ((dataNetwork != null) && dataNetwork.isConnected()) {
					TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					carrier = telephonyManager.getNetworkOperatorName();
				}
			}

			return carrier;
		}

		/**
		 * Determine if there is a network connection - any network connection.
		 * 
		 * @return true if the active network is connected
		 */
		public boolean isConnected() {
			boolean isConnected = false;
			ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo active = connMgr.getActiveNetworkInfo();
			if ((active != null) && active.isConnected()) {
				isConnected = true;
			}

			return isConnected;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on each connectivity broadcast, refreshing carrier and reachability before
			// deciding whether to start or wake the sender.
			mCarrier = determineCarrier();
			synchronized (mLock) {
				mInternetIsReachable = mReachability.isConnected();

				// if internet is reachable and there are logs to be sent, startup the logger thread if necessary, and notify it.
				if ((getLoggingURL() != null) && mInternetIsReachable && (mEvents.size() > 0)) {
					if (mThread == null) {
						mThread = new LoggerThread();
						mThread.start();
					}
					mLock.notify();
				}
			}
		}

	}

}
