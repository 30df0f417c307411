/*
 * Static helpers for the web client: opening links marked for an external app, reading manifest
 * meta-data and the locale, naming request and result codes for logs, checking connectivity, and
 * classifying request codes. The classifiers decide how the service treats a request. Internal
 * codes get special handling in its response listener, offline codes may run without a network,
 * and silent codes are the only ones its refresh handler accepts.
 */
package com.evtetec.id.android.webclient;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DisneyIDWebUtils {
	private final static String DIDTARGET_EXTERNAL = "didtarget=external";
	
	/**
	 * Returns true only when the link carries the marker and an activity was started for it; empty
	 * links, unmarked links and links no activity can open all give false.
	 */
	public static boolean externalRequest(Context context, String linkUrl) {
		if (!DisneyIDUtils.isNullOrEmpty(linkUrl)) {
			Pattern didTargetPattern = Pattern.compile("&" + DIDTARGET_EXTERNAL + "?(?=&|$)|" + DIDTARGET_EXTERNAL + "?(&|$)");
			Matcher didTargetMatcher = didTargetPattern.matcher(linkUrl);
			
			if (didTargetMatcher.find()) {
				// Only the first match is removed before the link is handed on.
				linkUrl = didTargetMatcher.replaceFirst("");
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				
				try {
					context.startActivity(intent);	
					return true;
				} catch (ActivityNotFoundException e) {
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null for a null context or an unknown package, and also when the manifest declares
	 * no meta-data, since ApplicationInfo.metaData is then null.
	 */
	static Bundle getApplicationMetaData(Context context) {
		Bundle result = null;
		PackageManager packageManager;

		if (context != null) {
			try {
				packageManager = context.getPackageManager();
				ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = ai.metaData;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return result;
	}

	public static String getDeviceLanguagePreference() {
		// Turns the default locale into a hyphenated tag, for example "en_US" into "en-US".
		return Locale.getDefault().toString().replace("_", "-");
	}

	public static String getRequestCodeStr(int requestCode) {
		String result;

		// Case labels must be distinct constants, so two request codes with the same value would
		// stop this switch compiling; codes without a case come back as their decimal number, for
		// example 999 as "999".
		switch (requestCode) {
			case DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN:
				result = "REQUEST_IS_LOGGED_IN";
				break;
			case DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN:
				result = "REQUEST_REFRESH_TOKEN";
				break;
			case DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL:
				result = "REQUEST_REFRESH_TOKEN_INTERNAL";
				break;
			case DisneyIDWebRequestCode.REQUEST_GET_GUEST:
				result = "REQUEST_GET_GUEST";
				break;
			case DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN:
				result = "REQUEST_VALIDATE_TOKEN";
				break;
			case DisneyIDWebRequestCode.REQUEST_ONE_CLICK_CREATE:
				result = "REQUEST_ONE_CLICK_CREATE";
				break;
			case DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT:
				result = "REQUEST_NEW_PROSPECT";
				break;
			case DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN:
				result = "REQUEST_SILENT_LOGIN";
				break;
			case DisneyIDWebRequestCode.REQUEST_LOGIN:
				result = "REQUEST_LOGIN";
				break;
			case DisneyIDWebRequestCode.REQUEST_GOOGLE_LOGIN:
				result = "REQUEST_GOOGLE_LOGIN";
				break;
			case DisneyIDWebRequestCode.REQUEST_UNLINK_GOOGLE:
				result = "REQUEST_UNLINK_GOOGLE";
				break;
			case DisneyIDWebRequestCode.REQUEST_FORGOT_USERNAME:
				result = "REQUEST_FORGOT_USERNAME";
				break;
			case DisneyIDWebRequestCode.REQUEST_FORGOT_PASSWORD:
				result = "REQUEST_FORGOT_PASSWORD";
				break;
			case DisneyIDWebRequestCode.REQUEST_CREATE_PROFILE:
				result = "REQUEST_CREATE_PROFILE";
				break;
			case DisneyIDWebRequestCode.REQUEST_UPDATE_PROFILE:
				result = "REQUEST_UPDATE_PROFILE";
				break;
			case DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN:
				result = "REQUEST_FACEBOOK_LOGIN";
				break;
			case DisneyIDWebRequestCode.REQUEST_UNLINK_FACEBOOK:
				result = "REQUEST_UNLINK_FACEBOOK";
				break;
			case DisneyIDWebRequestCode.REQUEST_UPDATE_DISPLAYNAME:
				result = "REQUEST_UPDATE_DISPLAYNAME";
				break;
			case DisneyIDWebRequestCode.REQUEST_LOGOUT:
				result = "REQUEST_LOGOUT";
				break;
			default:
				result = String.valueOf(requestCode);
				break;
		}

		return result;
	}

	public static String getResultCodeStr(int resultCode) {
		String result;

		// Error codes and response codes share this switch, so all their values must differ from
		// one another.
		switch (resultCode) {
			case DisneyIDWebErrorCode.RESULT_NETWORK_ERROR:
				result = "RESULT_NETWORK_ERROR";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR:
				result = "RESULT_ERROR";
				break;
			case DisneyIDWebResponseCode.RESULT_PROFILE_OK:
				result = "RESULT_PROFILE_OK";
				break;
			case DisneyIDWebResponseCode.RESULT_LOGGED_OUT:
				result = "RESULT_LOGGED_OUT";
				break;
			case DisneyIDWebResponseCode.RESULT_LOGGED_IN:
				result = "RESULT_LOGGED_IN";
				break;
			case DisneyIDWebResponseCode.RESULT_CANCELED:
				result = "RESULT_CANCELED";
				break;
			case DisneyIDWebResponseCode.RESULT_OK:
				result = "RESULT_OK";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_HOST_LOOKUP:
				result = "RESULT_ERROR_HOST_LOOKUP";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_UNSUPPORTED_AUTH_SCHEME:
				result = "RESULT_ERROR_UNSUPPORTED_AUTH_SCHEME";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_AUTHENTICATION:
				result = "RESULT_ERROR_AUTHENTICATION";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_PROXY_AUTHENTICATION:
				result = "RESULT_ERROR_PROXY_AUTHENTICATION";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_CONNECT:
				result = "RESULT_ERROR_CONNECT";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_IO:
				result = "RESULT_ERROR_IO";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_TIMEOUT:
				result = "RESULT_ERROR_TIMEOUT";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_REDIRECT_LOOP:
				result = "RESULT_ERROR_REDIRECT_LOOP";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_UNSUPPORTED_SCHEME:
				result = "RESULT_ERROR_UNSUPPORTED_SCHEME";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_FAILED_SSL_HANDSHAKE:
				result = "RESULT_ERROR_FAILED_SSL_HANDSHAKE";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_BAD_URL:
				result = "RESULT_ERROR_BAD_URL";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_FILE:
				result = "RESULT_ERROR_FILE";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_FILE_NOT_FOUND:
				result = "RESULT_ERROR_FILE_NOT_FOUND";
				break;
			case DisneyIDWebErrorCode.RESULT_ERROR_TOO_MANY_REQUESTS:
				result = "RESULT_ERROR_TOO_MANY_REQUESTS";
				break;
			default:
				result = String.valueOf(resultCode);
				break;
		}

		return result;
	}

	public static String getVersion() {
		return DisneyIDSdkVersion.VERSION;
	}

	public static boolean isConnected(Context callingContext) {
		boolean result = true;

		// With no context it reports connected, so callers go on and try the request; with a
		// context it needs an active network that reports itself connected.
		if (callingContext != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) callingContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			result = activeNetwork != null && activeNetwork.isConnected();
		}

		return result;
	}

	public static boolean isInternalRequest(int requestCode) {
		// The service's response listener acts on this code alone.
		return requestCode == DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL;
	}

	static boolean isOfflineRequest(int requestCode) {
		// Only logout may run without a network connection.
		return requestCode == DisneyIDWebRequestCode.REQUEST_LOGOUT;
	}

	public static boolean isSilentRequest(int requestCode) {
		// The refresh handler starts only these eight codes and drops any other code.
		return requestCode == DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN || requestCode == DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN
				|| requestCode == DisneyIDWebRequestCode.REQUEST_LOGOUT || requestCode == DisneyIDWebRequestCode.REQUEST_GET_GUEST
				|| requestCode == DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN || requestCode == DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL
				|| requestCode == DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN || requestCode == DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT;
	}
}
