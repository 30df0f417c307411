/*
 * Supplies an Instagram share with an image file from the in-memory bitmap cache and a caption
 * built from a resource message and the activity title. Unlike the Facebook and Pinterest
 * adapters, it accepts child activities unchanged.
 */
package com.norbedor.iaparentapplib.sharing.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.helpers.FileSystem;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.sharing.providers.InstagramShareable;

import java.io.File;

/**
 * An implementation of {@link InstagramShareable} that will allow an Activity's data to
 * be posted via Instagram.
 * 
 * @see com.norbedor.iaparentapplib.sharing.providers.InstagramSharing
 */

public class ActivityForInstagram implements InstagramShareable
{
    private static final String LOG_TAG = "ActivityForInstagram";
    
    private static final String TEMP_FILE_NAME = "temp_instagram_share.png";
	
	private Activity m_activity;
	private String m_message;
	
	public ActivityForInstagram(Activity activity, Resources appResources)
	{
		m_activity = activity;
		m_message = appResources.getString(R.string.LIB_sharing_message_instagram);
	}

	/**
	 * Looks the bitmap up by ImageUrl and returns null when it is not cached. Otherwise it saves
	 * the bitmap under one fixed file name that every share reuses.
	 */
	@Override
	public File getImageFile()
	{
		Bitmap bitmap = ImageDataManager.getInstance().getBitmapFromMemCache(m_activity.ImageUrl);
		if(bitmap == null)
		{
			Log.w(LOG_TAG, "Attempted to share image '" + m_activity.ImageUrl + "' but no image data found in image manager.");
			return null;
		}
		
		File file = FileSystem.saveImageToFile(bitmap, TEMP_FILE_NAME);
		return file;
	}

	/**
	 * The resource message, one space, then the title.
	 */
	@Override
	public String getCaption()
	{
		return m_message + " " + m_activity.Title;
	}
}
