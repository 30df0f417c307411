/*
 * Declares the native login calls: offline user check, log in and log out. DisplayLoginPrompt is
 * the one Java method; it passes the MainActivityLib singleton to LoginManager to show the log-in
 * prompt.
 */
package com.norbedor.iaparentapplib.jni;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.models.User;

public class LoginManagerJNI
{
    public static native User CheckForOfflineUser();
    public static void DisplayLoginPrompt()
    {
        MainActivityLib mainActivityLib = MainActivityLib.GetInstance();
        LoginManager.getInstance().displayLogInPrompt(mainActivityLib);
    }

    public static native void LogIn(User user);
    public static native void LogOut();
}
