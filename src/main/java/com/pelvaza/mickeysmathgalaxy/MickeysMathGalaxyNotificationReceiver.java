/*
 * Receives the alarm set by the activity and turns its extras (title under "message", body under
 * "action", icon id under "icon") into a notification that opens the app, plus a short toast. Any
 * exception is caught and shown as an error toast.
 */
package com.pelvaza.mickeysmathgalaxy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class MickeysMathGalaxyNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context,  Intent intent)
	{
		try
		{
			// Handle extras here
			Bundle bundle = intent.getExtras();

			// Throws if the intent has no extras; the catch below then shows the error toast.
			String title = bundle.getString("message");
			String body = bundle.getString("action");
			int iconId = bundle.getInt("icon");

			// Null when the package has no launcher activity; in that case nothing is shown.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

			// if successfully received a launch Intent, continue the processing of the notifications
			if(launchIntent != null)
			{
				// Create the notification object
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(iconId)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0));
				
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Fixed id 0, so each new notification replaces the one shown before.
				manager.notify(0, builder.build());
				
				Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
			}		
		}
		catch(Exception ex)
		{
			Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}
	
}
