/*
 * Keeps the registered result callbacks and delivers each response to all of them on the main
 * thread. sendResponse posts one task that walks the list under its lock and posts a separate task
 * for each callback. The callbacks therefore run after the walk has ended and the lock is
 * released, so they may add or remove callbacks safely.
 */
package com.evtetec.id.android.webclient;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DisneyIDWebSession {
	private static DisneyIDWebSession activeSession = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<DisneyIDWeb.DisneyIDWebCallback> callbacks = new ArrayList<DisneyIDWeb.DisneyIDWebCallback>();

	private DisneyIDWebSession() {
	}

	static DisneyIDWebSession getInstance() {
		if (activeSession == null) {
			activeSession = new DisneyIDWebSession();
		}

		return activeSession;
	}

	final void addCallback(final DisneyIDWeb.DisneyIDWebCallback callback) {
		synchronized (callbacks) {
			// Null and already registered callbacks are ignored, so each callback receives a
			// response only once.
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	final void removeCallback(final DisneyIDWeb.DisneyIDWebCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	void sendResponse(final DisneyIDWebResponse response) {
		Runnable webRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (callbacks) {
					for (final DisneyIDWeb.DisneyIDWebCallback callback : callbacks) {
						Runnable webRunnable = new Runnable() {
							@Override
							public void run() {
								callback.onCompleted(response);
							}
						};

						handler.post(webRunnable);
					}
				}
			}
		};

		handler.post(webRunnable);
	}
}
