/*
 * Runs the Facebook SDK login for external sign-in: getExternalData makes a new active Session
 * asking for email and birthday, and the shared status callback, once that session opens, fetches
 * the user asynchronously, fills a fresh profile object plus access token and passes it to the
 * inherited callback, or reports an error. The host Activity must forward its result, save-state,
 * start and stop calls here so the SDK can finish login and keep the callback attached.
 */
package com.evtetec.id.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.id.android.external.DisneyIDExternal;
import com.evtetec.id.android.webclient.DisneyIDWebErrorCode;
import com.evtetec.id.android.webclient.DisneyIDWebRequestCode;
import com.evtetec.id.android.webclient.DisneyIDWebRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class DisneyIDFacebookExternal extends DisneyIDExternal {

	private static final String TAG = DisneyIDFacebookExternal.class.getSimpleName();

	static final String FACEBOOK_NAMESPACE = "AM-FACEBOOK";

	private DisneyIDFacebookData data;
	private final Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	public void getExternalData() {
		Log.d(TAG, "getExternalData() called");
		// A fresh data object per call, filled later by the status callback; the inherited context
		// must be an Activity because it is cast below.
		data = new DisneyIDFacebookData();

		// Create a new Session and make it the active one.
		Session session = new Session(mContext);
		Session.setActiveSession(session);

		// Add a callback.
		session.addCallback(statusCallback);

		// A newly created session that is neither open nor closed goes through an explicit read
		// open with permissions; otherwise openActiveSession reopens it with login UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest openRequest = new Session.OpenRequest((Activity) mContext);

			openRequest.setCallback(statusCallback);
			// These permissions are what make the email property and the birthday readable in the
			// profile parser.
			openRequest.setPermissions(Arrays.asList(new String[]{"email", "user_birthday"}));

			session = Session.getActiveSession();
			Session.setActiveSession(session);
			session.openForRead(openRequest);
		} else {
			Session.openActiveSession((Activity) mContext, true, statusCallback);
		}
	} // getExternalData()

	@Override
	public String getNamespace() { return FACEBOOK_NAMESPACE; }

	@Override
	public int isAvailable() {
		int reason;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			reason = 6;
		} else {
			reason = -1;
		}

		return reason;
	}

	@Override
	public void logout() {
		Session session = Session.getActiveSession();

		if ((session != null) && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Needed so the SDK can complete the login started through the Activity and move the
			// session to an open state.
			session.onActivityResult((Activity) mContext, requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.saveSession(session, outState);
		}
	}

	@Override
	public void onStart() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Paired with onStop, so the callback is attached only while the host is started.
			session.addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(statusCallback);
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			// Runs on every state change; each call that finds the session open issues a new /me
			// request, while other states produce no result.
			if (session.isOpened()) {
				// Request user data and show the results
				// make request to the /me API
				Request r = Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							data.parseSocialData(user);
							data.setExternalToken(session.getAccessToken());
							mCallback.onExternalData(data);
						} else {
							// A null user with an SDK error reports that error's code and message;
							// without one a generic result error is reported.
							if (response.getError() != null) {
								Log.e(TAG, "Facebook error: " + response.getError().getErrorMessage());
								mCallback.onError(new DisneyIDWebRequestError(DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN,
										response.getError()
												.getErrorCode(),
										response.getError().getErrorMessage()
								));
							} else {
								mCallback.onError(new DisneyIDWebRequestError(DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN, DisneyIDWebErrorCode.RESULT_ERROR));
							}
						}
					}
				});

				r.executeAsync();
			}
		}
	}
}
