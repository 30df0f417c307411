package com.evtetec.id.android.external;

import com.evtetec.id.android.facebook.DisneyIDFacebookExternal;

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
		return requestCode >= 274 && requestCode <= 277;
	}

	public DisneyIDExternal createExternal(int requestCode) {
		switch (requestCode) {
			case 274:
			case 276:
				return new DisneyIDFacebookExternal();
			default:
				return null;
		}
	}
}
