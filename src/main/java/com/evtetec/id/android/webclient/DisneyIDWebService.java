/*
 * Hosts the hidden login WebView and runs requests against it one at a time. handleRequest starts
 * the WebView if needed and spawns a thread that waits for the WebView's ready signal and then for
 * a single-permit semaphore before running the request. The WebView's response callback gives that
 * permit back. A local login broadcast schedules a token refresh on a one-thread scheduler, which
 * passes the request code to a main-looper handler that feeds it back into handleRequest. A failed
 * internal refresh reschedules itself sooner.
 */
package com.evtetec.id.android.webclient;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

import com.evtetec.id.android.log.DisneyIDNewRelicInsightsLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("SetJavaScriptEnabled")
public class DisneyIDWebService extends Service {
	private static final String TAG = DisneyIDWebService.class.getSimpleName();

	/**
	 * Both convert seconds to seconds, so they are plain counts of seconds: 20 and 30.
	 */
	private static final long TWENTY_SECONDS = TimeUnit.SECONDS.convert(20L,
			TimeUnit.SECONDS);
	private static final long THIRTY_SECONDS = TimeUnit.SECONDS.convert(30L,
			TimeUnit.SECONDS);
	/**
	 * These are shares of the remaining token life to wait before an internal refresh; the smaller
	 * share is used after a failed refresh, so the retry comes sooner.
	 */
	private static final double INTERNAL_REFRESH_PERCENTAGE = 0.9;
	private static final double INTERNAL_FAILED_REFRESH_PERCENTAGE = 0.2;

	/**
	 * Opened once by onReady; every SessionThread blocks on it, so requests made before the
	 * WebView is ready wait instead of running.
	 */
	private final CountDownLatch readyLatch = new CountDownLatch(1);
	/**
	 * Its one permit lets at most one request run in the WebView at a time; SessionThread takes it
	 * and onResponse returns it.
	 */
	private final Semaphore silentMethodSemaphore = new Semaphore(1);
	private final Handler mHandler = new CustomHandler(Looper.getMainLooper(), this);
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	// Binder given to clients
	private final IBinder myBinder = new SessionBinder();

	private DisneyIDWebView mDisneyIDWebView;
	private DisneyIDWebReceiver mDisneyIDWebReceiver;
	private Context mContext;
	/**
	 * Handle of the only pending refresh; each new schedule cancels the previous one first.
	 */
	private ScheduledFuture<?> refreshHandle;

	private void cancelTokenRefresh() {
		if (refreshHandle != null) {
			refreshHandle.cancel(true);
		}
	}

	private void executeRequest(DisneyIDWebRequest request) {
		// Without a network, only offline request codes reach the WebView; all others are answered
		// at once with a network error.
		if (!DisneyIDWebUtils.isConnected(mContext)
				&& !DisneyIDWebUtils.isOfflineRequest(request.getRequestCode())) {
			mDisneyIDWebView.sendErrorResponse(request.getRequestCode(), DisneyIDWebErrorCode.RESULT_NETWORK_ERROR);
		} else {
			mDisneyIDWebView.handleRequest(request);
		}
	}

	private void initSilentFunctions(DisneyIDWebRequest request) {
		// Acts only while the WebView is not ready; when offline it sends a network error instead,
		// and the request's thread still waits on the latch.
		if (!mDisneyIDWebView.isReady()) {
			if (!DisneyIDWebUtils.isConnected(mContext)) {
				mDisneyIDWebView.sendErrorResponse(request.getRequestCode(), DisneyIDWebErrorCode.RESULT_NETWORK_ERROR);
			} else {
				mDisneyIDWebView.initRequest();
			}
		}
	}

	private void scheduleTokenRefresh(boolean failedRefresh) {
		cancelTokenRefresh();

		// Don't schedule if we don't have a valid token
		if (!DisneyIDGuest.getInstance().hasToken() || !DisneyIDGuest.getInstance().getToken().getIsOk()
				|| !DisneyIDGuest.getInstance().getToken().hasTTL()
				|| !DisneyIDGuest.getInstance().getToken().hasCreationTime()) {
			return;
		}

		long seconds = DisneyIDGuest.getInstance().secondsUntilTokenExpiration();
		int requestCode = DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL;
		
		// With 30 seconds or less left, the public refresh code fires after the full remaining
		// time. Otherwise the internal code fires after a share of it: 3240 seconds for 3600 left,
		// or 720 after a failed refresh.
		if (seconds <= THIRTY_SECONDS) {
			requestCode = DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN;
		} else {
			if (failedRefresh) {
				seconds = Math.round((long) (seconds * INTERNAL_FAILED_REFRESH_PERCENTAGE));
			} else {
				seconds = Math.round((long) (seconds * INTERNAL_REFRESH_PERCENTAGE));
			}
		}

		Log.d(TAG, "Scheduling token refresh in " + seconds + " sec");

		// A zero or negative delay makes the executor run the task at once.
		refreshHandle = scheduler.schedule(new RefreshRunnable(requestCode), seconds, TimeUnit.SECONDS);
	}

	/**
	 * Serves client calls, onReady and the refresh handler; it never blocks the caller, because
	 * all waiting happens on the new SessionThread.
	 */
	public void handleRequest(DisneyIDWebRequest request) {
		initSilentFunctions(request);

		try {
			SessionThread thread = new SessionThread(request);
			thread.start();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Could not execute method; " + e.getLocalizedMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	@SuppressLint("AddJavascriptInterface")
	public void onCreate() {
		super.onCreate();

		mContext = this;

		mDisneyIDWebView = new DisneyIDWebView(mContext);
		mDisneyIDWebView.onCreate(new DisneyIDWebView.IDisneyIDWebView() {
			@Override
			public void onCloseWindow() {
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				return false;
			}

			@Override
			public void onPageStarted() {
			}

			@Override
			public void onProgressChanged(int newProgress) {
			}

			@Override
			public void onReady() {
				// Releases every waiting thread, then queues a login-status check as the first
				// request.
				readyLatch.countDown();
				handleRequest(new DisneyIDWebRequest(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN));
			}

			@Override
			public void onResponse(DisneyIDWebResponse response) {
				// Returns the permit taken by SessionThread; the check stops the semaphore from
				// going above one permit when a response arrives without a matching acquire.
				if (silentMethodSemaphore.availablePermits() < 1) {
					silentMethodSemaphore.release();
				}

				if (DisneyIDWebUtils.isInternalRequest(response.getRequest().getRequestCode())) {
					// silent refresh of token request
					if (response.getRequest().getRequestCode() == DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL) {
						// The local broadcast reaches this service's own receiver, which schedules
						// the next refresh; session callbacks get the response as well.
						if (response.getResponseCode() == DisneyIDWebResponseCode.RESULT_LOGGED_IN) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(DisneyIDWeb.RESULT_INTENT_ACTION);
							broadcastIntent.putExtra(DisneyIDWeb.REQUEST_EXTRA,
									response.getRequest().getRequestCode());
							broadcastIntent.putExtra(DisneyIDWeb.RESULT_EXTRA, response.getResponseCode());
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);

							// send non-silent response if user is currently logged in
							DisneyIDWebSession.getInstance().sendResponse(response);
						} else {
							Log.d(TAG, "Failed request for " + DisneyIDWebUtils.getRequestCodeStr(
									DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL) + "; isValidToken() reporting: "
									+ DisneyIDWeb.isValidToken());
							
							// If the token is no longer valid, scheduleTokenRefresh returns
							// without scheduling, so retries stop.
							scheduleTokenRefresh(true);
						}
					}
				}
			}
		});
		mDisneyIDWebView.setRequest(new DisneyIDWebRequest(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN));

		// Intent filter for receiving broadcasted login status messages
		mDisneyIDWebReceiver = new DisneyIDWebReceiver();

		IntentFilter filter = new IntentFilter(DisneyIDWeb.RESULT_INTENT_ACTION);
		// Unregistered in onDestroy; this receiver turns login results into refresh scheduling.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mDisneyIDWebReceiver, filter);
		
		// Force DisneyIDNewRelicInsightsLogger instantiation
		DisneyIDNewRelicInsightsLogger.getInstance(mContext);
	}

	/**
	 * Called by the system when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroy mDisneyIDWebView
		mDisneyIDWebView.onDestroy();

		// Cancel token refresh and stop its scheduler's thread
		cancelTokenRefresh();
		// shutdownNow interrupts a running refresh task and drops queued ones.
		scheduler.shutdownNow();

		// Unregister receivers
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDisneyIDWebReceiver);
		
		// Term insights
		DisneyIDNewRelicInsightsLogger.getInstance(mContext).term();
	}

	/**
	 * Called by the system every time a client starts the service by calling startService().
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		initSilentFunctions(new DisneyIDWebRequest(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN));
	}

	/**
	 * Called by the system every time a client starts the service by calling startService().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initSilentFunctions(new DisneyIDWebRequest(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN));
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Class used for the client Binder. Since this service runs in and sharing the same process as the
	 * client has, there is no need to deal with IPC
	 */
	public class SessionBinder extends Binder {
		public DisneyIDWebService getService() {
			// Return this instance of DisneyIDWebService so client can call public methods
			return DisneyIDWebService.this;
		}
	}

	private class DisneyIDWebReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction.equals(DisneyIDWeb.RESULT_INTENT_ACTION)) {
				// A missing result extra counts as logged out and cancels the pending refresh.
				switch (intent.getIntExtra(DisneyIDWeb.RESULT_EXTRA, DisneyIDWebResponseCode.RESULT_LOGGED_OUT)) {
					case DisneyIDWebResponseCode.RESULT_LOGGED_IN:
						scheduleTokenRefresh(false);
						break;
					case DisneyIDWebResponseCode.RESULT_LOGGED_OUT:
						cancelTokenRefresh();
						break;
					default:
						break;
				}
			}
		}
	}

	private class SessionThread extends Thread {
		private final DisneyIDWebRequest request;

		public SessionThread(DisneyIDWebRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			// An interrupt ends the wait early, and the request still runs.
			synchronized (readyLatch) {
				try {
					readyLatch.await();
				} catch (InterruptedException e) {
				}
			}

			try {
				// On a seven-second timeout it logs the wait and runs the request anyway, without
				// holding the permit.
				if (!silentMethodSemaphore.tryAcquire(7L, TimeUnit.SECONDS)) {
					DisneyIDNewRelicInsightsLogger.getInstance(mContext).logRequestWaitTimeout(request);
				}
			} catch (InterruptedException e1) {
			}
			
			executeRequest(request);
		}
	}

	/**
	 * Holds the service only weakly, so a queued message does not keep a destroyed service
	 * reachable; non-silent codes are dropped.
	 */
	private static class CustomHandler extends Handler {
		private final WeakReference<DisneyIDWebService> mService;

		public CustomHandler(Looper looper, DisneyIDWebService service) {
			super(looper);
			mService = new WeakReference<DisneyIDWebService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			DisneyIDWebService service = mService.get();

			if (service != null) {
				if (DisneyIDWebUtils.isSilentRequest(msg.what)) {
					service.handleRequest(new DisneyIDWebRequest(msg.what));
				}
			}
		}
	}

	/**
	 * Runs on the scheduler thread and hands the request code to the main-looper handler, which
	 * starts the request.
	 */
	final class RefreshRunnable implements Runnable {
		private int requestCode;

		public RefreshRunnable(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = requestCode;
			mHandler.sendMessage(msg);

			try {
				Thread.sleep(DisneyIDWebService.TWENTY_SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}
}
