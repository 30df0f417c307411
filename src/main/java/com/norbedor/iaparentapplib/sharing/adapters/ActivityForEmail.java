/*
 * Turns a model Activity into an email's subject, HTML body and optional image attachment. The
 * subject and the shared body text are loaded from string resources once, at construction. The
 * image comes from the in-memory bitmap cache, keyed by the activity's ImageUrl.
 */
package com.norbedor.iaparentapplib.sharing.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.helpers.FileSystem;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.sharing.providers.EmailShareable;

import java.io.File;

/**
 * An implementation of {@link EmailShareable} that can be used to share an Activity via email
 */

public class ActivityForEmail implements EmailShareable
{
    private static final String LOG_TAG = "EmailSharing";
    
    private static final String TEMP_FILE_NAME = "temp_email_share.png";
	
	private String m_commonMessageBody;
	private String m_subject;
	
	private Activity m_activity;
	
	public ActivityForEmail(Activity activity, Resources appResources)
	{
		m_activity = activity;
		m_commonMessageBody = appResources.getString(R.string.LIB_sharing_message_email);
		m_subject = appResources.getString(R.string.LIB_sharing_email_subject);
	}
	
	/**
	 * Wraps the shared text, the summary followed by an ellipsis, and a link to the activity URL
	 * in HTML, then converts the result to styled text with Html.fromHtml.
	 */
	@Override
	public Spanned getBody()
	{
		String message = "<html><body>" + m_commonMessageBody + "<p>" + m_activity.Summary  + 
								"...</p><p>Read the full article at <a href='" + m_activity.URL + "'>Disney Pelvaza" +
								"</a></p></body></html>";
		
		return Html.fromHtml(message);
	}
	
	/**
	 * Returns null when the bitmap is not in the memory cache. Otherwise it saves the bitmap under
	 * one fixed file name that every share reuses.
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
	
	@Override
	public String getSubject()
	{
		return m_subject;
	}
}
