/*
 * Application subclass whose setup and teardown run only when the activity calls them; onCreate
 * just logs. init loads the default Airship options, turns on analytics and production mode, and
 * hands them to the Airship manager, while shutdown calls its ShutDown.
 */
package com.dorretro.template;

import android.app.Application;
import android.util.Log;

import com.evtetec.airship.AirshipManager;
import com.urbanairship.AirshipConfigOptions;

public class DDLTemplateApplication extends Application
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Log.d("DDLTemplateApplication", "====================== Start Application OnCreate!");
	} 

	public void init()
	{
		Log.d("DDLTemplateApplication", "======================Applicaion init!!");
		
		// Needs the activity's static instance to be set already; the platform value is only
		// logged.
		String platform = DDLTemplateActivity.getInstance().getPlatform();
		
		Log.d("DDLTemplateApplication", "======================Application Platform: " + platform);
		
		//Init Airship
		Log.d("DDLTemplateApplication", "=== Initializing Urban Airship.");
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
		options.analyticsEnabled = true;
		options.inProduction = true;
		AirshipManager.getInstance().Init(this, options);
		
		Log.d("DDLTemplateApplication", "======================Exit Application OnCreate!");
	}
	
	public void shutdown()
	{
		Log.d("DDLTemplateApplication", "======================Applicaion shutdown!!");
	
		AirshipManager.getInstance().ShutDown();
	}
}
