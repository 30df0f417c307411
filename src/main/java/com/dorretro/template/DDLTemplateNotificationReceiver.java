/*
 * Receives the alarm scheduled by the activity and turns the message, action text and icon id from
 * its extras into a notification. The notification opens the app's launch activity when tapped,
 * and a short toast is shown as well.
 */
package com.dorretro.template;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class DDLTemplateNotificationReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			Bundle b = intent.getExtras();
			String message		= b.getString("message");
			String description	= b.getString("action");
			// getInt gives 0 if the icon extra is missing, while a missing extras bundle throws
			// and lands in the catch.
			int iconIndex 		= b.getInt("icon");
			
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	
			// If the package has no launch intent, nothing is shown.
			if (launchIntent != null) 
			{
			    NotificationCompat.Builder builder =
			    	    new NotificationCompat.Builder(context)
			    	    .setSmallIcon(iconIndex)
			    	    .setContentTitle(message)
			    	    .setContentText(description)
			    	    .setAutoCancel(true)
			    	    .setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0));

			    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    // Uses the fixed id 0, so each new notification replaces the previous one.
			    notificationManager.notify(0, builder.build());
			    
			    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		} 
		catch(Exception e)
		{
			Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
			e.printStackTrace();

		}
	}
}
