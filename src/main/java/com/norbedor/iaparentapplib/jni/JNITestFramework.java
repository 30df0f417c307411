/*
 * Declares one native initialisation entry point and has no Java logic.
 */
package com.norbedor.iaparentapplib.jni;

public class JNITestFramework
{
    public static native void Init();
}
