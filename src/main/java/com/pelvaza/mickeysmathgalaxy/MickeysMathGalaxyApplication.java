/*
 * Application class that loads the native library when the class is loaded and sets up push
 * services when the activity asks for it. Setup happens in init, not onCreate, and init depends on
 * the activity instance already being published.
 */
package com.pelvaza.mickeysmathgalaxy;

import android.app.Application;
import android.util.Log;

import com.evtetec.airship.AirshipManager;
import com.urbanairship.AirshipConfigOptions;

public class MickeysMathGalaxyApplication extends Application
{
	//Native lib loads
	static{
		// Runs once when the class is first used, before any JNI call into this library.
		System.loadLibrary("IAParentAppAndroid");
	}
	
	public void init()
	{		
	    Log.d("MickeysMathGalaxyApplication","======================Applicaion init!!");
	    // Calls into the activity through getInstance(), so this only works after the activity's
	    // onCreate has set its instance.
	    Log.d("MickeysMathGalaxyApplication","======================Application Platform: " + MickeysMathGalaxyActivity.getInstance().getPlatform());

	    //Urban Airship Takeoff.
	    Log.d("MickeysMathGalaxyApplication","=== Initializing Urban Airship.");

	    //Urban Airship.
	    AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
	    // Analytics and production mode are forced on, whatever the loaded default options say.
	    options.analyticsEnabled = true;
	    options.inProduction = true;
	    AirshipManager.getInstance().Init(this, options);
	    // The portal's NotificationManager takes the opened pushes from the start, not only once the portal has opened
	    com.norbedor.iaparentapplib.controllers.NotificationManager.init();

	    Log.d("MickeysMathGalaxyApplication","======================Exit Application OnCreate!");

	}
	                                 
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("MickeysMathGalaxyApplication","====================== Start Application OnCreate!");
	}
	
	public void shutdown()
	{
		Log.d("MickeysMathGalaxyApplication","======================Applicaion shutdown!!");
	}
}
