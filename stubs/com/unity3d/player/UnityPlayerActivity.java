// Stand-in for the Unity engine's UnityPlayerActivity: the engine is not part of this build.
// It becomes the engine's current activity and shows an empty view where the game would draw.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		// An empty FrameLayout stands in for Unity's player view, and the lifecycle overrides
		// below only call super, whereas Unity's activity passes each of these events on to its
		// player.
		setContentView(new FrameLayout(this));
		Log.i(UnityPlayer.LOG_TAG, "engine started in " + getClass().getName());
	}

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onStop() { super.onStop(); }

	@Override
	protected void onResume() { super.onResume(); }

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onDestroy() { super.onDestroy(); }

	@Override
	public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); }
}
