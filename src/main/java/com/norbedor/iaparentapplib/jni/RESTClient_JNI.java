/*
 * Declares the native REST client configuration: service URLs, pin sets, server URL and auth, and
 * the certificate pinning flag. getUserAgent is built in Java from the package name and the app
 * version.
 */
package com.norbedor.iaparentapplib.jni;

import android.content.Context;

import com.norbedor.iaparentapplib.MainActivityLib;

import java.util.HashMap;

public class RESTClient_JNI
{
    public enum Service { PelvazaBackend, GuestController }

    public static native String getURLForResource(Service service, String resourcePath);
    public static native HashMap<String, HashMap<String, String>> getPinSets();
    public static native String getServerUrl();
    public static native String getServerAuth();
    public static native boolean isCertificatePinningEnabled();

    /**
     * Uses the text after the last dot of the package name, so package a.b.c with version 1.2
     * gives "c/1.2". A name with no dot is used whole, since lastIndexOf gives -1.
     */
    public static String getUserAgent() {
        Context context = MainActivityLib.IAApplicationContext();
        String packageName = context.getPackageName();
        String lastLevel = packageName.substring(packageName.lastIndexOf(".") + 1);
        return lastLevel + "/" + PlatformInterface_JNI.getVersion();
    }
}
