package com.evtetec.id.android.external;

import android.content.Context;

import com.evtetec.id.android.webclient.DisneyIDWebRequestCode;

/**
 * Tells the page which providers this device offers, and maps the provider the page picks back
 * to its login request code.
 */
public class DisneyIDExternalUtils {

	private static final int[] LOGIN_CODES = {DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN, DisneyIDWebRequestCode.REQUEST_GOOGLE_LOGIN};

	private DisneyIDExternalUtils() {}

	/**
	 * "externals=" and the namespaces of the usable providers, comma separated; null when there
	 * is none.
	 */
	public static String getSupportedExternalsQuery(Context context) {
		StringBuilder namespaces = new StringBuilder();
		for (int code : LOGIN_CODES) {
			DisneyIDExternal external = DisneyIDExternalFactory.instance().createExternal(code);
			if (external != null) {
				external.setContext(context);
				if (external.isAvailable() == -1) {
					namespaces.append(namespaces.length() > 0 ? "," : "").append(external.getNamespace());
				}
			}
		}
		return namespaces.length() > 0 ? "externals=" + namespaces : null;
	}

	/**
	 * The login code of the provider whose namespace the page names; 0, which no provider
	 * handles, for any other value.
	 */
	public static int getRequestCode(String request) {
		for (int code : LOGIN_CODES) {
			DisneyIDExternal external = DisneyIDExternalFactory.instance().createExternal(code);
			if (external != null && external.getNamespace().equalsIgnoreCase(request)) {
				return code;
			}
		}
		return 0;
	}
}
