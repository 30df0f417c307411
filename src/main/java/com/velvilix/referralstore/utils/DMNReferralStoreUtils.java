package com.velvilix.referralstore.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.velvilix.referralstore.entities.DMNReferralStoreEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DMNReferralStoreUtils
{
	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	// Fetches the store's config off the UI thread and hands the JSON text, or the error, back on it.
	public static void getConfigGCSJSON(final Activity activity, final DMNReferralStoreEntity entity, final HttpCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = null;
				String error;
				try {
					Uri uri = Uri.parse(entity.getGcsUrl()).buildUpon()
							.appendQueryParameter("app_id", entity.getAppId())
							.appendQueryParameter("device_type", entity.getDeviceType())
							.appendQueryParameter("language", entity.getLanguage())
							.appendQueryParameter("location", entity.getLocation())
							.appendQueryParameter("pixel_density", entity.getPixelDensity())
							.appendQueryParameter("dimensions", entity.getDimensions())
							.build();
					HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
					connection.setRequestProperty("User-Agent", entity.getUserAgentStr());
					try {
						error = "HTTP " + connection.getResponseCode();
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = connection.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];
							for (int count; (count = in.read(buffer)) != -1; ) {
								out.write(buffer, 0, count);
							}
							response = out.toString("UTF-8");
						}
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					error = e.toString();
				}
				final String result = response;
				final String failure = error;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result != null) {
							callback.onSuccess(result);
						} else {
							callback.onFailure(failure);
						}
					}
				});
			}
		}).start();
	}
}
