package com.norbedor.iaparentapplib.models;

import android.graphics.Bitmap;

/**
 * Plain data holder; nothing here loads LargeImageBitmap from its URL or substitutes the name.
 */
public class PinTemplate
{
	/* Replace the name in the string (i.e. "Awarded to childName") with this string.  */
	public static final String NAME_PLACEHOLDER = "childName";
	
	public String Id;
	public String Name;
	public String Description;
	
	public String ThumbnailUrl;
	public String LargeImageUrl;	
	public Bitmap LargeImageBitmap;
	public String FullSizeImageUrl;
	
	public PinCategory Category;
	public PinCollection Collection;
}
