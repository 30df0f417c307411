/*
 * Declares one native initialisation entry point and has no Java logic.
 */
package com.norbedor.iaparentapplib.jni;

public class IACommonJNI {

    public static native void InitIACommonJNI();
}
