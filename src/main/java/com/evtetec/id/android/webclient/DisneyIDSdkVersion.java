/*
 * Holds the SDK version string as a package-private compile-time constant.
 */
package com.evtetec.id.android.webclient;

final class DisneyIDSdkVersion {
	public static final String VERSION = "2.0.8";
}
