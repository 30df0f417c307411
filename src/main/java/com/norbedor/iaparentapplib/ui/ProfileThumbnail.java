/*
 * Grid cell showing a child's avatar and first name, or a fixed image and title.
 * init(ChildProfile) records the avatar URL and requests the image; handleEvent shows the cached
 * bitmap when that URL is reported, falling back to a default avatar when the cache gives null. A
 * click opens the child's profile page, titled with the possessive first name. onMeasure makes the
 * cell one column of its GridLayout parent wide and sizes the image as a square of that width.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.fragments.FragmentArgumentNames;
import com.norbedor.iaparentapplib.fragments.ProfileChildPage;
import com.norbedor.iaparentapplib.helpers.LanguageUtils;
import com.norbedor.iaparentapplib.models.ChildProfile;

import java.util.Map;

public class ProfileThumbnail extends LinearLayout implements EventListener
{
	/**
	 * Avatar URL this thumbnail is waiting for; handleEvent only acts on image events with this
	 * URL.
	 */
	private String m_url;
	private Context m_context;
	/**
	 * Set by init(ChildProfile) and cleared by the resource-based init; the click handler reads
	 * its name and id.
	 */
	private ChildProfile m_profile;

	public ProfileThumbnail(Context context) 
	{
		super(context);
		m_context = context;
	}

	public ProfileThumbnail(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		m_context = context;
	}

	public ProfileThumbnail(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		m_context = context;
	}

	private void loadImageFromUrl(String url)
	{
		ImageDataManager.getInstance().loadImage(url, 0, 0, false);
	}

	/**
	 * A null bitmap, as the cache may give back, shows the default avatar instead of an empty
	 * image.
	 */
	private void setImage(Bitmap image)
	{
		ImageView view = (ImageView) findViewById(R.id.profile_thumbnail_image);
		if (image != null) 
		{
			view.setImageBitmap(image);
		}
		else  
		{
			view.setImageDrawable(m_context.getResources().getDrawable(R.drawable.lib_default_avatar));
		}
	}

	@Override
	public void handleEvent(String event, Map<String, String> attributes)
	{
		if(event.equals(DataManager.EVT_ImageLoaded))
		{
			String url = attributes.get("url");

			if (!url.isEmpty() && url.equals(m_url))
			{
				ImageDataManager manager = ImageDataManager.getInstance();
				Bitmap bitmap = manager.getBitmapFromMemCache(url);
				setImage(bitmap);
			}
		}
	}

	/**
	 * imageResId is passed straight to setImageResource, so it must be a drawable resource id.
	 */
	public void init(int imageResId, String title)
	{
		setImage(imageResId);
		setProfileName(title);

		m_profile = null;
	}

	/**
	 * The name is shown at once, while the avatar appears later when a matching EVT_ImageLoaded
	 * reaches handleEvent.
	 */
	public void init(ChildProfile profile)
	{
		m_url = profile.AvatarUrl;
		m_profile = profile;
		loadImageFromUrl(m_url);
		setProfileName(profile.FirstName);
	}

	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded, this);
	}

	@Override
	public void onFinishInflate()
	{
		// Registered at inflation and removed in onDetachedFromWindow.
		DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);

		setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				TransitionDetails details = new TransitionDetails(
						LanguageUtils.MakePossessive(m_profile.FirstName) + " Profile", ProfileChildPage.class);
				
				details.getBundle().putString(FragmentArgumentNames.CHILD_ID, m_profile.Id);
				TransitionManager.getInstance().openPage(details);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// For example, a parent width of 600 in a 3-column GridLayout gives a 200-pixel-wide cell
		// with a 200 by 200 image; outside a GridLayout the cell takes the full width.
		int numColumns = 1;

		// Find the GridLayout parent. Default to 1 column
		ViewParent parent = getParent();
		if(parent instanceof GridLayout)
		{
			numColumns = ((GridLayout) parent).getColumnCount();
		}
		else
		{
			Log.w("Thumbnail", "Thumbnails are intended to be used in a GridLayout");
		}

		// Find the parents width
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		// Divide the width equally by the number of columns
		int thumbnailWidth = parentWidth / numColumns;

		// Force a square size for the thumbnail
		int thumbnailHeight = thumbnailWidth;

		// The measure spec is forced to only the required width
		int thumbnailWidthMeasureSpec = MeasureSpec.makeMeasureSpec(thumbnailWidth, MeasureSpec.EXACTLY);

		// Create a new set of params for the thumbnail's image
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
		ImageView image = (ImageView) findViewById(R.id.profile_thumbnail_image);
		// New layout params are set on the image before super measures, so the image is measured
		// at the square size computed here.
		image.setLayoutParams(params);

		// Forward to super
		super.onMeasure(thumbnailWidthMeasureSpec, heightMeasureSpec);
	}

	public void setImage(int imageResId)
	{
		ImageView view = (ImageView) findViewById(R.id.profile_thumbnail_image);
		view.setImageResource(imageResId);
	}

	public void setProfileName(String name)
	{
		TextView view = (TextView) findViewById(R.id.profile_name);
		view.setText(name);
	}
}
