/*
 * Saves bitmaps as JPEG files in a hidden folder under external storage.
 * IsExternalTempStorageAvailable checks that storage is mounted and creates the folder when
 * absent; saveImageToFile calls it first and gives up with null if it fails. Before compressing,
 * the image is copied into an opaque bitmap so transparent areas come out white rather than black.
 * A failure creating or writing the file is logged and also yields null, so callers only need to
 * check for null.
 */
package com.norbedor.iaparentapplib.helpers;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystem
{
	private static final String LOG_TAG = "Helper_FileSystem";
	/**
	 * Appended to the external storage root, so it keeps its leading slash.
	 */
	private static final String EXTERNAL_TEMP_STORAGE_PATH = "/.pelvaza";

	public static String ExternalTempStoragePath()
	{
		return Environment.getExternalStorageDirectory().toString() + EXTERNAL_TEMP_STORAGE_PATH;
	}
	
	/**
	 * The mkdirs result is not checked; the isDirectory test below catches both a failed creation
	 * and a plain file already at that path.
	 */
	public static boolean IsExternalTempStorageAvailable() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String extRoot = Environment.getExternalStorageDirectory().toString();
			File tempImagesDir = new File(extRoot + EXTERNAL_TEMP_STORAGE_PATH);
	        if (false == tempImagesDir.exists())
	        {
	        	tempImagesDir.mkdirs();
	        }
	        if (false == tempImagesDir.isDirectory())
	        {
	        	Log.w("FileSystem", "External temp storage directory doesn't exist and couldn't be created");
	        	return false;
	        }
	        return true;
		}
		return false;
	}
	
	/**
	 * Returns the written file, or null when storage is unavailable or writing fails; an existing
	 * file of the same name is deleted first so the new image replaces it.
	 */
	public static File saveImageToFile(Bitmap image, String fileName)
	{
		File toReturn = null;
		
		//Check if we have external storage available to use
		if (!IsExternalTempStorageAvailable())
		{
			Log.w(LOG_TAG, "External storage is not writeable, unable to save image to file '" + fileName + "' at this time.");
			return null;
		}
		
		//If available create a new file on the sdcard to store the images
		toReturn = new File(ExternalTempStoragePath() + "/" + fileName);
		if (toReturn.exists()) toReturn.delete();
		
		//attempt to write the image data to the created file
		FileOutputStream out = null;
		try {
			//JPEG has no alpha, so fully transparent pixels are turned white
			int[] pixels = new int[image.getHeight() * image.getWidth()];
			int[] opaquePixels = new int[image.getHeight() * image.getWidth()];
			// Pixels are read row by row with a stride of the image width into a flat array of
			// width times height entries.
			image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			for (int i = 0; i < pixels.length; i++) {
				// Only an exact 0, meaning 0x00000000, matches; -1 is 0xFFFFFFFF, opaque white. A
				// transparent pixel with nonzero colour bits keeps its value.
				if (pixels[i] == 0) {
					opaquePixels[i] = -1;
				} else {
					opaquePixels[i] = pixels[i];
				}
			}
			Bitmap opaqueImage = Bitmap.createBitmap(opaquePixels, 0, image.getWidth(), image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

			out = new FileOutputStream(toReturn);
			// Quality 90 on the 0 to 100 JPEG scale.
			opaqueImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG,"Unable to create file " + toReturn.toString());
			e.printStackTrace();
			// Setting the result to null tells the caller the file cannot be used.
			toReturn = null;
		} catch (IOException e) {
			Log.e(LOG_TAG,"Error flushing or closing stream");
			e.printStackTrace();
			toReturn = null;
		} 
		
		return toReturn;
	}

}
