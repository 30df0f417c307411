package com.evtetec.id.android.external;

import com.evtetec.id.android.facebook.DisneyIDFacebookExternal;
import com.evtetec.id.android.webclient.DisneyIDWebRequestCode;

/**
 * Makes the provider for an external request code: Facebook for login (274) and unlink (276).
 * No Google+ provider exists, so 275 and 277 give null, as does any other code.
 */
public class DisneyIDExternalFactory {

	private static final DisneyIDExternalFactory INSTANCE = new DisneyIDExternalFactory();

	public static DisneyIDExternalFactory instance() {
		return INSTANCE;
	}

	public static boolean isExternal(int requestCode) {
		return requestCode >= DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN && requestCode <= DisneyIDWebRequestCode.REQUEST_UNLINK_GOOGLE;
	}

	public DisneyIDExternal createExternal(int requestCode) {
		switch (requestCode) {
			case DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN:
			case DisneyIDWebRequestCode.REQUEST_UNLINK_FACEBOOK:
				return new DisneyIDFacebookExternal();
			default:
				return null;
		}
	}
}
