/*
 * Avatar URLs and bitmaps for a user; the JSON constructor fills only the id and the small URL.
 */
package com.norbedor.iaparentapplib.models;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class Avatar
{
	public Avatar()
	{
	}
	/**
	 * Each key is read in its own try, so a missing avatar_id still keeps a parsed small URL. A
	 * failed read leaves an empty string rather than null, and the large URL and both bitmaps stay
	 * null.
	 */
	public Avatar(JSONObject jsonObjectAvatar)
	{
		try
		{
			SmallAvatarUrl = jsonObjectAvatar.getString("small_avatar_url");
		}
		catch(JSONException e)
		{
			SmallAvatarUrl = "";
		}
		
		try
		{
			AvatarId = jsonObjectAvatar.getString("avatar_id");
		}
		catch(JSONException e)
		{
			AvatarId = "";
		}
	}
	
	public String AvatarId;
	public String SmallAvatarUrl;
	public Bitmap SmallAvatarBitmap;
	public String LargeAvatarUrl;
	public Bitmap LargeAvatarBitmap;
}
