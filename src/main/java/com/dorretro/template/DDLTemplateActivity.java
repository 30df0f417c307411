/*
 * Unity host activity that passes its lifecycle on to the application object and an Airship
 * manager, and reports window focus to the Unity scene. It also offers helpers for platform,
 * locale and tablet detection, and for a single local alarm notification. onDestroy runs the
 * application's shutdown, matching the init started in onCreate.
 */
package com.dorretro.template;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evtetec.airship.AirshipManager;
import com.evtetec.emailmanager.EmailManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.Locale;

public class DDLTemplateActivity extends UnityPlayerActivity 
{
	/**
	 * Set at the start of onCreate and never cleared, so it is null until the first onCreate runs.
	 */
	private static DDLTemplateActivity mInstance;
	
	public static DDLTemplateActivity getInstance() { return mInstance; }
	
	/**
	 * Threshold, in density-independent pixels, that the smaller screen side must reach for
	 * isTablet to return true.
	 */
	public static final int TABLET_MIN_DP_WEIGHT 				= 450;
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
		// The instance is stored before init because the application's init reads the platform
		// back through getInstance(). Unity is set up only after both.
		Log.d("DDLTemplateActivity", "======================Start Activity OnCreate!");
		
		//set instance
		mInstance = this;
		
		//init
		init();
		
		// Call the super.onCreate to initialize the Unity Environment
		super.onCreate(icicle);
		
		Log.d("DDLTemplateActivity", "Initializing EmailManager.");
		EmailManager.Init(this);
		
		Log.d("DDLTemplateActivity", "======================Exit Activity OnCreate!");
	}
	
	public String getBundleIdentifier()
	{
		return getPackageName();
	}
	
	public String getPlatform() 
	{
		try 
		{
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Reads the manifest meta-data entry of that name, which is null if absent. Any
			// exception, such as the bundle itself being missing, gives an empty string instead.
			return applicationInfo.metaData.getString("com.dorretro.template");
		} 
		catch (Exception e) 
		{
			return "";
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		AirshipManager.getInstance().OnActivityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		
		AirshipManager.getInstance().OnActivityStop(this);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		shutdown();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration c)
	{
		super.onConfigurationChanged(c);
		Log.d("DDLTemplateActivity", "onConfigurationChanged called!");  
	}
  
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus)
		{
			Log.d("DDLTemplateActivity", "onWindowFocusChanged TRUE!");  
			// Tells the Unity object EnvironmentManager about focus, sending "1" when focus is
			// gained and "0" when it is lost.
			UnityPlayer.UnitySendMessage("EnvironmentManager", "OnFocusChanged", "1");
		}
		else
		{
			Log.d("DDLTemplateActivity", "onWindowFocusChanged FALSE!");  
			UnityPlayer.UnitySendMessage("EnvironmentManager", "OnFocusChanged", "0");
		}
	}
	
	public void exitApp()
	{
		finish();
	}
	
	public void shutdown()
	{
		Log.d("DDLTemplateActivity", "shutdown");
		DDLTemplateApplication application = (DDLTemplateApplication)getApplication();
		application.shutdown();
	}
	
	public void init()
	{
		Log.d("DDLTemplateActivity", "init");
		DDLTemplateApplication application = (DDLTemplateApplication)getApplication();
		application.init();
	}
	
	//setter to schedule alarm notification for carrots
	public void scheduleLocalNotificationForCarrots(int timeInSeconds, final String message, final String description)
	{
		Log.d("DDLTemplateActivity", "scheduleNotificationForCarrots(" + timeInSeconds +"," + message + ")");
		
		
		//add time to the current system time
		Calendar wakeUpTime = Calendar.getInstance();
		// The alarm fires timeInSeconds from now in wall-clock time. A zero or negative value
		// gives a time already passed, which AlarmManager fires at once.
		wakeUpTime.add(Calendar.SECOND, timeInSeconds);
		
		//get manager and create intent
		Intent intent = new Intent(this, DDLTemplateNotificationReceiver.class);
		intent.putExtra("message", message);
		intent.putExtra("action", description);
		
		String pkgName = this.getPackageName();
		// Resource id of the drawable app_icon, or 0 if the package has none, handed to the
		// receiver as the small icon.
		int id = this.getResources().getIdentifier("app_icon", "drawable", pkgName);
		Log.d("DDLTemplateActivity", "icon index: " + id);
		intent.putExtra("icon", id);
		
		//get pending intent
		PendingIntent sender = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//get action manager and fire off the action
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The fixed request code 192837 with FLAG_UPDATE_CURRENT reuses one PendingIntent carrying
		// the newest extras, so a new schedule replaces any earlier pending alarm.
		am.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), sender);
	}
	
	//cancel alarm notification for carrots (if exists)
	public void cancelLocalNotificationForCarrots()
	{
		Log.d("DDLTemplateActivity", "cancelNotificationForCarrots");
		Intent intent = new Intent(this, DDLTemplateNotificationReceiver.class);
		// Uses the same target and request code as scheduling. Extras take no part in intent
		// matching, so this finds the scheduled PendingIntent and cancel removes its alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}
	
	//determines if app is being run on a tablet
	public boolean isTablet()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Smaller screen side in dp, truncated. For example, 800x1280 px at density 2.0 gives 400
    	// dp (not a tablet), while 1200x1920 px gives 600 dp (tablet).
    	int smallestDimensionDP = (metrics.widthPixels < metrics.heightPixels)?(int)(metrics.widthPixels / metrics.density):(int)(metrics.heightPixels / metrics.density);
		
		return smallestDimensionDP >= TABLET_MIN_DP_WEIGHT;
	}
	
	public String getLocale()
	{
		return Locale.getDefault().toString();
	}
	
	public boolean isGoogle()
	{
		boolean retVal = false;
		
		try
		{
			// If getPlatform returns null, this call throws and the catch leaves the result false.
			retVal = getPlatform().equalsIgnoreCase("Google");
		}
		catch(Exception e)
		{
			//No Op
		}
		
		return retVal;
	}
	
	public boolean isAmazon()
	{
		boolean retVal = false;
		
		try
		{
			retVal = getPlatform().equalsIgnoreCase("Amazon");
		}
		catch(Exception e)
		{
			//No Op
		}
		
		return retVal;
	}
}
