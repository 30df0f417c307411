// Stand-in for the Unity engine's UnityPlayer: the engine is not part of this build.
// It keeps the current activity and logs each message that the Java side sends to a scene object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static final String LOG_TAG = "UnityPlayer";

	public static Activity currentActivity;

	/**
	 * This stub only logs the call, whereas Unity delivers the message to the named scene object's
	 * method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
	}
}
