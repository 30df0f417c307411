/*
 * Shares a captioned image file directly to the Instagram app through a package-targeted send
 * intent; isAvailable tells callers whether that app is installed.
 */
package com.norbedor.iaparentapplib.sharing.providers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.norbedor.iaparentapplib.R;

import java.io.File;

public class InstagramSharing implements SharingProvider {
    
	private Activity m_activity;

	private static final String INSTAGRAM_APP_PACKAGE = "com.instagram.android";
	private static final String MIME_TYPE_IMAGE = "image/*";
	
	
	public InstagramSharing (Activity activity) {
		m_activity = activity;
	}
	
    @Override
    public boolean isAvailable() {
    	
        boolean installed;

        // getApplicationInfo throws NameNotFoundException when the package is absent, which is
        // mapped to false.
        try {
        	m_activity.getPackageManager().getApplicationInfo(INSTAGRAM_APP_PACKAGE, 0);
        	installed = true; 
        } catch (PackageManager.NameNotFoundException e) {
        	installed = false;
        }
        return installed;	
    }
        
    
    public void shareImage(InstagramShareable instagramShareable) {
		
		File file = instagramShareable.getImageFile();
		
		// A missing image file cannot be shared, so the user gets a toast instead of an intent.
		if (file == null){
			Toast.makeText(m_activity, R.string.LIB_sharing_instagram_unavailable, Toast.LENGTH_SHORT).show();
		}else {
			Intent intent = new Intent(Intent.ACTION_SEND);
	
			intent.putExtra(Intent.EXTRA_TEXT, instagramShareable.getCaption());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));		
			// Binding the intent to the Instagram package skips the chooser; the caption goes in
			// EXTRA_TEXT alongside the file URI.
			intent.setPackage(INSTAGRAM_APP_PACKAGE);
			intent.setType(MIME_TYPE_IMAGE);

			m_activity.startActivityForResult(intent, 0);
		}
    }
}
