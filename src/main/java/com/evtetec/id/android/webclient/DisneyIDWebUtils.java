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
	
	public static boolean externalRequest(Context context, String linkUrl) {
		if (!DisneyIDUtils.isNullOrEmpty(linkUrl)) {
			Pattern didTargetPattern = Pattern.compile("&" + DIDTARGET_EXTERNAL + "?(?=&|$)|" + DIDTARGET_EXTERNAL + "?(&|$)");
			Matcher didTargetMatcher = didTargetPattern.matcher(linkUrl);
			
			if (didTargetMatcher.find()) {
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
		return Locale.getDefault().toString().replace("_", "-");
	}

	public static String getRequestCodeStr(int requestCode) {
		String result;

		switch (requestCode) {
			case 257:
				result = "REQUEST_IS_LOGGED_IN";
				break;
			case 278:
				result = "REQUEST_REFRESH_TOKEN";
				break;
			case 279:
				result = "REQUEST_REFRESH_TOKEN_INTERNAL";
				break;
			case 272:
				result = "REQUEST_GET_GUEST";
				break;
			case 273:
				result = "REQUEST_VALIDATE_TOKEN";
				break;
			case 264:
				result = "REQUEST_ONE_CLICK_CREATE";
				break;
			case 263:
				result = "REQUEST_NEW_PROSPECT";
				break;
			case 265:
				result = "REQUEST_SILENT_LOGIN";
				break;
			case 153:
				result = "REQUEST_LOGIN";
				break;
			case 275:
				result = "REQUEST_GOOGLE_LOGIN";
				break;
			case 277:
				result = "REQUEST_UNLINK_GOOGLE";
				break;
			case 260:
				result = "REQUEST_FORGOT_USERNAME";
				break;
			case 261:
				result = "REQUEST_FORGOT_PASSWORD";
				break;
			case 259:
				result = "REQUEST_CREATE_PROFILE";
				break;
			case 258:
				result = "REQUEST_UPDATE_PROFILE";
				break;
			case 274:
				result = "REQUEST_FACEBOOK_LOGIN";
				break;
			case 276:
				result = "REQUEST_UNLINK_FACEBOOK";
				break;
			case 262:
				result = "REQUEST_UPDATE_DISPLAYNAME";
				break;
			case 256:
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

		switch (resultCode) {
			case 7:
				result = "RESULT_NETWORK_ERROR";
				break;
			case 6:
				result = "RESULT_ERROR";
				break;
			case 5:
				result = "RESULT_PROFILE_OK";
				break;
			case 4:
				result = "RESULT_LOGGED_OUT";
				break;
			case 3:
				result = "RESULT_LOGGED_IN";
				break;
			case 0:
				result = "RESULT_CANCELED";
				break;
			case -1:
				result = "RESULT_OK";
				break;
			case -2:
				result = "RESULT_ERROR_HOST_LOOKUP";
				break;
			case -3:
				result = "RESULT_ERROR_UNSUPPORTED_AUTH_SCHEME";
				break;
			case -4:
				result = "RESULT_ERROR_AUTHENTICATION";
				break;
			case -5:
				result = "RESULT_ERROR_PROXY_AUTHENTICATION";
				break;
			case -6:
				result = "RESULT_ERROR_CONNECT";
				break;
			case -7:
				result = "RESULT_ERROR_IO";
				break;
			case -8:
				result = "RESULT_ERROR_TIMEOUT";
				break;
			case -9:
				result = "RESULT_ERROR_REDIRECT_LOOP";
				break;
			case -10:
				result = "RESULT_ERROR_UNSUPPORTED_SCHEME";
				break;
			case -11:
				result = "RESULT_ERROR_FAILED_SSL_HANDSHAKE";
				break;
			case -12:
				result = "RESULT_ERROR_BAD_URL";
				break;
			case -13:
				result = "RESULT_ERROR_FILE";
				break;
			case -14:
				result = "RESULT_ERROR_FILE_NOT_FOUND";
				break;
			case -15:
				result = "RESULT_ERROR_TOO_MANY_REQUESTS";
				break;
			default:
				result = String.valueOf(resultCode);
				break;
		}

		return result;
	}

	public static String getVersion() {
		return "2.0.8";
	}

	public static boolean isConnected(Context callingContext) {
		boolean result = true;

		if (callingContext != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) callingContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			result = activeNetwork != null && activeNetwork.isConnected();
		}

		return result;
	}

	public static boolean isInternalRequest(int requestCode) {
		// internal token refresh
		return requestCode == 279;
	}

	static boolean isOfflineRequest(int requestCode) {
		// logout
		return requestCode == 256;
	}

	public static boolean isSilentRequest(int requestCode) {
		return requestCode == 257 || requestCode == 265
				|| requestCode == 256 || requestCode == 272
				|| requestCode == 278 || requestCode == 279
				|| requestCode == 273 || requestCode == 263;
	}
}
