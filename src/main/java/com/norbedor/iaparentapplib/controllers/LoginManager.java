/*
 * Keeps the app's logged-in user as a singleton and drives login and logout through the
 * DisneyIDWeb client. startDIDServiceConnection creates that client, so it must run before login,
 * logout, silentLogin or editDIDProfile; once the service connects, one silent login is tried.
 * Every client answer reaches DIDWebCallback.onCompleted, which acts on the request code and
 * result code; successful logins go through processLoginResponse, which builds a User from the
 * guest JSON, passes it to the native layer, dispatches EVT_LoggedIn and starts a child-profile
 * refresh. That refresh's EVT_ChildProfilesLoaded comes back to handleEvent, which hides the
 * loading mask and may prompt for opt-in, or offers retry or logout.
 */
package com.norbedor.iaparentapplib.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.LoginManagerJNI;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;
import com.norbedor.iaparentapplib.models.Avatar;
import com.norbedor.iaparentapplib.models.User;
import com.evtetec.id.android.webclient.DisneyIDGuest;
import com.evtetec.id.android.webclient.DisneyIDWeb;
import com.evtetec.id.android.webclient.DisneyIDWebRequestError;
import com.evtetec.id.android.webclient.DisneyIDWebResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager implements EventListener
{
	private static LoginManager s_instance = null;

	/**
	 * Static and checked in onServiceConnected, so calling startDIDServiceConnection again does
	 * not repeat the silent login.
	 */
	private static boolean s_hasAttemptedSilentLogin = false;
	/**
	 * Set the first time the opt-in prompt is shown, so later profile refreshes in this instance
	 * do not prompt again.
	 */
	private boolean m_hasDoneUgcPrompt = false;
	private DisneyIDWeb m_DIDWeb;
	private DisneyIDWeb.DisneyIDWebSilentServiceConnection m_DIDServiceConnection;
	private DIDWebCallback m_DIDCallback;
	/**
	 * A non-null value is the whole logged-in state; set by processLoginResponse or the offline
	 * fallback, cleared by logout.
	 */
	private User m_currentUser = null;

	/**
	 * Sole receiver of DisneyIDWeb answers; it reads and writes the outer m_currentUser.
	 */
	private class DIDWebCallback implements DisneyIDWeb.DisneyIDWebCallback
	{
		@Override
		public void onCompleted(DisneyIDWebResponse response)
		{
			int responseCode = response.getResponseCode();
			Log.i("LoginManager.DIDWebCallback", "Response code '0x" + Integer.toHexString(responseCode) + "' to Request code '0x" + Integer.toHexString(response.getRequest().getRequestCode()) + "'");

			int requestCode = response.getRequest().getRequestCode();

			//Handle errors
			DisneyIDWebRequestError errorResponse = response.getError();
			// An errored response never reaches the success switch below: only network and
			// host-lookup failures get a fallback, and every error hides the loading mask and
			// returns.
			if (errorResponse != null)
			{
				final int errorCode = errorResponse.getErrorCode();

				Log.d("LoginManager.java", "DIDWebCallback Error Code: " + errorCode);

				if (errorCode == DisneyIDWeb.RESULT_NETWORK_ERROR || errorCode == DisneyIDWeb.RESULT_ERROR_HOST_LOOKUP)
				{
					// With no network, a silent or is-logged-in check may restore a user kept by
					// the native layer. A failed logout is still reported as logged out, because
					// logout() cleared m_currentUser before the request was sent.
					switch (requestCode)
					{
						case DisneyIDWeb.REQUEST_SILENT_LOGIN:
						case DisneyIDWeb.REQUEST_IS_LOGGED_IN:
							User offlineUser = LoginManagerJNI.CheckForOfflineUser();
							// When no offline user exists nothing is restored, and the mask is
							// hidden below with the user still logged out.
							if (offlineUser != null)
							{
								// Mirrors processLoginResponse, except that no avatar is
								// requested.
								m_currentUser = offlineUser;
								LoginManagerJNI.LogIn(m_currentUser);
								DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedIn, null);
								updateInitialProfileData();
							}
							break;
						case DisneyIDWeb.REQUEST_LOGOUT:
							DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedOut, null);
							displayLogoutAlert();
							break;
					}
				}

				MainActivityLib.hideLoadingMask();

				return;
			}

			switch (requestCode)
			{
				case DisneyIDWeb.REQUEST_LOGIN:
				case DisneyIDWeb.REQUEST_FACEBOOK_LOGIN:
					switch (responseCode)
					{
						case DisneyIDWeb.RESULT_CANCELED:
							// A cancel while a user is already logged in leaves the mask as it is.
							if (!isLoggedIn())
							{
								MainActivityLib.hideLoadingMask();
							}
							break;
						case DisneyIDWeb.RESULT_LOGGED_IN:
							// Only interactive and Facebook logins show the success toast; the
							// silent and refresh paths log in without one.
							processLoginResponse(DisneyIDGuest.getInstance().getGuestJSON());
							displayLoginAlert();
							break;
						case DisneyIDWeb.RESULT_LOGGED_OUT:
							DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedOut, null);
							break;
					}
					break;
				case DisneyIDWeb.REQUEST_SILENT_LOGIN:
					switch (responseCode)
					{
						// The service's start-up check and the bound silent login can both answer
						// REQUEST_SILENT_LOGIN; only the first one logs in.
						case DisneyIDWeb.RESULT_LOGGED_IN:
							if (!isLoggedIn())
							{
								processLoginResponse(DisneyIDGuest.getInstance().getGuestJSON());
							}
							break;
						case DisneyIDWeb.RESULT_LOGGED_OUT:
							DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedOut, null);
							MainActivityLib.hideLoadingMask();
							break;
					}
					break;
				// A refresh for an existing session only swaps in the new access token; with no
				// session it does a full login.
				case DisneyIDWeb.REQUEST_REFRESH_TOKEN:
				case DisneyIDWeb.REQUEST_REFRESH_TOKEN_INTERNAL:
					switch (responseCode)
					{
						case DisneyIDWeb.RESULT_LOGGED_IN:
							if (!isLoggedIn())
							{
								processLoginResponse(DisneyIDGuest.getInstance().getGuestJSON());
							}
							else
							{
								updateBearerToken();
							}
							break;
						case DisneyIDWeb.RESULT_LOGGED_OUT:
							DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedOut, null);
							break;
					}
					break;
				// A successful answer needs no action here; only the offline fallback above uses
				// this request code.
				case DisneyIDWeb.REQUEST_IS_LOGGED_IN:
					break;
				case DisneyIDWeb.REQUEST_LOGOUT:
					switch (responseCode)
					{
						case DisneyIDWeb.RESULT_LOGGED_OUT:
							DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedOut, null);
							displayLogoutAlert();
							break;
					}
					break;
				default:
					Log.d("LoginManager.java", "Unhandled DID Response: " + response.toString() + " request code = " + requestCode);
					break;
			}
		}

		/**
		 * Copies token.access_token from the current guest JSON into the existing user and leaves
		 * its other fields alone; on a JSON failure the old token stays.
		 */
		private void updateBearerToken()
		{
			JSONObject disId;
			String bearerToken;
			try
			{
				disId = DisneyIDGuest.getInstance().getGuestJSON();
				bearerToken = disId.getJSONObject("token").getString("access_token");
				m_currentUser.BearerToken = bearerToken;
			}
			catch (JSONException e)
			{
				Log.d("LoginManager updateBearerToken", "Failed to update bearer token");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs token.refresh_token, token.swid, token.access_token, token.clientId,
	 * displayName.displayName, profile.email and a top-level action; any missing key throws
	 * JSONException, which processLoginResponse turns into a logout. The swid becomes the user Id.
	 */
	private User createUserFromDisneyIDJSON(JSONObject disID) throws JSONException
	{
		JSONObject token = disID.getJSONObject("token");
		JSONObject displayName = disID.getJSONObject("displayName");
		JSONObject profile = disID.getJSONObject("profile");

		String refreshToken = token.getString("refresh_token");
		String swid = token.getString("swid");
		String bearerToken = token.getString("access_token");
		String clientId = token.getString("clientId");
		String name = displayName.getString("displayName");
		String email = profile.getString("email");
		
		User u = new User();
		u.Id = swid;
		u.Name = name;
		u.Email = email;
		u.RefreshToken = refreshToken;
		u.BearerToken = bearerToken;
		u.ClientId = clientId;

		// Analytics are logged before the method returns; if the action key is missing, the user
		// info has already been logged when the exception is thrown.
		AnalyticsManager.LogUserInfo(u.Id, "Disney");
		// Example: action "create" logs a registration as well as the user info; any other action
		// value logs only the user info.
		boolean isNewUser = disID.getString("action").equals("create");
		if (isNewUser)
		{
			AnalyticsManager.LogParentPortalAction("registration", "", "");
		}

		return u;
	}

	/**
	 * Both toasts use the activity instance as their context, so MainActivityLib.GetInstance()
	 * must be set.
	 */
	private void displayLoginAlert()
	{
		String alertMessage = MainActivityLib.GetInstance().getString(R.string.LIB_log_in_successful);
		Toast.makeText(MainActivityLib.GetInstance(), alertMessage, Toast.LENGTH_SHORT).show();
	}

	private void displayLogoutAlert()
	{
		String alertMessage = MainActivityLib.GetInstance().getString(R.string.LIB_log_out_successful);
		Toast.makeText(MainActivityLib.GetInstance(), alertMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Static method called to return or create the singleton instance for this class.
	 * 
	 * @return The singleton instance of this class
	 */
	public static LoginManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new LoginManager();
		}

		return s_instance;
	}

	/**
	 * Only makes the singleton exist; the service connection is started separately by
	 * startDIDServiceConnection.
	 */
	public static void init()
	{
		getInstance();
	}

	private void updateInitialProfileData()
	{
		// The listener is added before RefreshData runs, so the EVT_ChildProfilesLoaded answer
		// cannot be missed; handleEvent removes it again. The retry button calls this method
		// again, which adds it afresh.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DataManager.getInstance().addListener(DataManager.EVT_ChildProfilesLoaded, LoginManager.this);

				ChildDataManagerJNI.RefreshData(DataManager.EVT_ChildProfilesLoaded);
			}
		}).start();
	}

	/**
	 * The positive button starts login; the negative button has no listener and only closes the
	 * dialog.
	 */
	public void displayLogInPrompt(Context context)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				login();
			}
		};

		new AlertDialog.Builder(context).setTitle(context.getString(R.string.LIB_login_prompt_title)).setMessage(context.getString(R.string.LIB_login_prompt_message))
		.setNegativeButton(context.getString(R.string.LIB_login_prompt_negative), null).setPositiveButton(context.getString(R.string.LIB_login_prompt_positive), listener).show();
	}

	/**
	 * The positive button logs out; the negative button only closes the dialog.
	 */
	public void displayLogOutPrompt(Context context)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				logout();
			}
		};

		new AlertDialog.Builder(context).setMessage(context.getString(R.string.LIB_logout_prompt_message))
		.setNegativeButton(context.getString(R.string.LIB_logout_prompt_negative), null).setPositiveButton(context.getString(R.string.LIB_logout_prompt_positive), listener).show();
	}

	/**
	 * Needs startDIDServiceConnection to have created m_DIDWeb.
	 */
	public void editDIDProfile()
	{
		m_DIDWeb.updateProfile();
	}

	//FIXME: it's possible that user is not logged in, and somebody asks for current user
	public User getCurrentUser()
	{
		return m_currentUser;
	}

	/**
	 * Handles only EVT_ChildProfilesLoaded while logged in; otherwise the event is ignored and the
	 * listener stays registered.
	 */
	@Override
	public void handleEvent(String eventName, Map<String, String> eventData)
	{
		Log.v("LoginManager", "handleEvent " + eventName);
		if (eventName.equals(DataManager.EVT_ChildProfilesLoaded) && isLoggedIn())
		{
			DataManager.getInstance().removeListener(DataManager.EVT_ChildProfilesLoaded, this);

			String refreshSucceededVal = eventData.get("RefreshSucceeded");
			// Counts as failed only when RefreshSucceeded is "false" (any case) and RefreshType is
			// "all". Examples: "false" with "all" shows the error dialog; "false" with any other
			// type, or no RefreshSucceeded at all, counts as success.
			boolean refreshSucceeded = (refreshSucceededVal == null || !refreshSucceededVal.equalsIgnoreCase("false") || !eventData.get("RefreshType").equalsIgnoreCase("all"));

			if (refreshSucceeded)
			{
				MainActivityLib.hideLoadingMask();

				//Check whether we need to ask for Child Profile data collection opt-in
				boolean hasSetSetting = ChildDataManagerJNI.GetTriStateBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING) != ChildDataManagerJNI.TristateBoolean.NotSet;

				// Prompts only when the upload setting is still NotSet and this instance has not
				// prompted before.
				if (!hasSetSetting && !m_hasDoneUgcPrompt)
				{
					m_hasDoneUgcPrompt = true;
					PlatformInterface_JNI.promptForUgcOptIn(MainActivityLib.GetInstance(), true);
				}
			}
			else
			{
				// Not cancelable, so the user must choose retry, which reruns the profile refresh,
				// or logout.
				AlertDialog errorDialog = new AlertDialog.Builder(MainActivityLib.GetInstance()).setMessage(R.string.LIB_unable_to_get_profile_data)
					.setPositiveButton(R.string.LIB_retry, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								updateInitialProfileData();
							}
						}).setNegativeButton(R.string.LIB_logout, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									MainActivityLib.hideLoadingMask();
									logout();
								}
							}).setCancelable(false).create();

				errorDialog.show();
			}			
		}
	}

	public boolean isLoggedIn()
	{
		return m_currentUser != null;
	}

	public void login()
	{
		Log.i("LoginManager", "Making login request via DID");

		// The analytics page name is the class of the fragment in fragment_container, so a
		// fragment must be showing there when this runs.
		String pageName = MainActivityLib.GetInstance().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName();
		AnalyticsManager.LogNavigationEvent(pageName, "DisneyIDLogin", "", "");

		m_DIDWeb.login();
	}

	public void logout()
	{
		// Clearing the user first makes isLoggedIn false at once, before the client answers;
		// EVT_LoggedOut is dispatched later by the callback.
		m_currentUser = null;

		LoginManagerJNI.LogOut();

		m_DIDWeb.logout();
		AnalyticsManager.LogParentPortalAction("sign_out", "DisneyID", "");

		TransitionManager.getInstance().clearBackStackStayOnCurrentPage();
	}

	public void processLoginResponse(JSONObject disID)
	{
		Log.d("LoginManager.java", "Logged in via DID");
		try
		{
			// On a parse failure the assignment never happens, and logout() then clears any
			// earlier user, so the isLoggedIn check below skips the login steps.
			m_currentUser = createUserFromDisneyIDJSON(disID);
		}
		catch (JSONException e)
		{
			logout();
			MainActivityLib.hideLoadingMask();
			Log.d("LoginManager.java", "Error parsing DisID JSON");
			e.printStackTrace();
		}

		//Make sure we were able to create a valid User object.
		if (isLoggedIn())
		{
			// The native layer gets the user before EVT_LoggedIn listeners run, and the profile
			// refresh starts last.
			LoginManagerJNI.LogIn(m_currentUser);

			AvatarManager.getInstance().requestAvatarForCurrentUser();

			DataManager.getInstance().dispatchEvent(DataManager.EVT_LoggedIn, null);

			updateInitialProfileData();
		}
	}

	public void setCurrentUserAvatar(Avatar avatar)
	{
		m_currentUser.UserAvatar = avatar;
	}

	public void silentLogin()
	{
		m_DIDWeb.silentLogin();
	}

	public void startDIDServiceConnection()
	{
		Log.i("LoginManager", "Connecting to DID service...");
		// Each call replaces the connection, callback and client; the static silent-login flag
		// still limits it to one attempt.
		m_DIDServiceConnection = new DisneyIDWeb.DisneyIDWebSilentServiceConnection()
		{
			@Override
			public void onServiceDisconnected()
			{
				Log.i("LoginManager", "Disconnected from DID service");
			}

			@Override
			public void onServiceConnected()
			{
				Log.i("LoginManager", "Connected to DID service");
				//Only attempt a silent login once, and only while logged out.
				if (!isLoggedIn() && !s_hasAttemptedSilentLogin)
				{
					Log.i("LoginManager", "Attempting silent login via DID service");
					// This mask is hidden by the callback on a logged-out result or an error, or
					// by handleEvent after profiles load.
					MainActivityLib.showLoadingMask();

					silentLogin();
					s_hasAttemptedSilentLogin = true;
				}
			}
		};

		m_DIDCallback = new DIDWebCallback();
		m_DIDWeb = new DisneyIDWeb(MainActivityLib.GetInstance(), m_DIDCallback, m_DIDServiceConnection);
		m_DIDWeb.start();
	}

	public void stopDIDService()
	{
		// Does nothing if startDIDServiceConnection was never called.
		if (m_DIDWeb != null)
		{
			m_DIDWeb.stop();
		}
	}
}
