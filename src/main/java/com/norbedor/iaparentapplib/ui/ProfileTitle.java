package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;

import java.util.Map;

/**
 * Header showing the profile avatar and name. Tapping either one swaps the title block for the
 * avatar selector. It reacts to image-load and avatar-save events, which are registered in
 * onFinishInflate and must be removed through onDestroy.
 */
public class ProfileTitle extends RelativeLayout implements EventListener {

	// -----------------------------------------------
	// Member Fields
	// -----------------------------------------------

	private AvatarSelector m_avatarSelector;
	private Context m_context;
	private ImageView m_profileImageView;
	private TextView m_profileName;
	private ViewGroup m_profileTitleBlock;
	private String m_url;
	private boolean m_isForChildProfile = false;
	
	// -----------------------------------------------
	// Constructors
	// -----------------------------------------------
	
	public ProfileTitle(Context context) {
		super(context);
		m_context = context;
	}
	
	public ProfileTitle(Context context, AttributeSet attrs) {
		super(context, attrs);	
		m_context = context;
	}

	public ProfileTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
	}
	
	// -----------------------------------------------
	// Member Methods
	// -----------------------------------------------
	
	/**
	 * Loads an image for the avatar.
	 * 
	 * @param url - The URL of image.
	 */
	private void loadImageFromUrl(String url) {
		// Nothing is returned here. The image appears when handleEvent receives EVT_ImageLoaded
		// for this URL and reads the bitmap from the memory cache.
		ImageDataManager.getInstance().loadImage(url, 0, 0, false);
	}
	
	/**
	 * Changes the image of the profile image view.
	 * 
	 * @param image - The image to show.
	 */
	private void setImage(Bitmap image) {
		// A null bitmap, such as one missing from the memory cache, shows the default avatar.
		if (image != null)
			m_profileImageView.setImageBitmap(image);
		else
			m_profileImageView.setImageDrawable(m_context.getResources().getDrawable(R.drawable.lib_default_avatar));
	}

	/*
	 *  (non-Javadoc)
	 * @see com.norbedor.iaparentapplib.data.EventListener#handleEvent(java.lang.String, java.util.Map)
	 */
	@Override
	public void handleEvent(String evtType, Map<String, String> data) {
		if (evtType.equals(DataManager.EVT_ImageLoaded)) {
			String url = data.get("url");
			if (!url.isEmpty()) {
				// Image-loaded events arrive for every URL loaded anywhere. Only the URL from the
				// latest setAvatar updates this view, so a result for a replaced avatar is
				// dropped.
				if (url.equals(m_url))
					setImage(ImageDataManager.getInstance().getBitmapFromMemCache(url));
			}
		} else if (evtType.equals(DataManager.EVT_UserAvatarSaved)) {
			// User avatar events apply only to a parent profile. A child profile reacts only to
			// EVT_ChildAvatarSaveFailed.
			if(!m_isForChildProfile) {
				ImageView selectedAvatarImage = m_avatarSelector.getSelectedAvatar().getImage();
				// The saved avatar is taken from the selector's current image rather than
				// reloaded. That image's drawable must be a BitmapDrawable, or the cast throws.
				m_profileImageView.setImageBitmap(((BitmapDrawable)selectedAvatarImage.getDrawable()).getBitmap());
				this.hideAvatarSelector();
			}
		} else if (evtType.equals(DataManager.EVT_UserAvatarSaveFailed)) {
			if(!m_isForChildProfile) {
				// On failure the previous avatar is restored. Without "previous_avatar_url" the
				// selector stays open.
				if(data.containsKey("previous_avatar_url")){
					this.setAvatar(data.get("previous_avatar_url"));
					this.hideAvatarSelector();
				}
			}
		} else if (evtType.equals(DataManager.EVT_ChildAvatarSaveFailed)) {
			if(m_isForChildProfile) {
				if(data.containsKey("previous_avatar_url")){
					this.setAvatar(data.get("previous_avatar_url"));
					this.hideAvatarSelector();
				}
			}
		}		
	}
	
    /**
     * Hides the avatar selector.
     */
    public void hideAvatarSelector() {
    	// INVISIBLE keeps both views' layout space, so swapping them does not move surrounding
    	// views.
    	m_profileTitleBlock.setVisibility(VISIBLE);
    	m_avatarSelector.setVisibility(INVISIBLE);
    }

    /**
     * Initialize the ProfileTitle.
     */
    public void init(String avatarURL, String name){
		//Profile Title Block
		setAvatar(avatarURL);
		// Needs onFinishInflate to have run first, because that is where m_profileName is set.
		setProfileName(name);
    }
    
	/**
	 * Removes the event listeners registered in onFinishInflate.
	 */
	public void onDestroy() {
		// Call this when the owner is torn down. Otherwise DataManager keeps delivering events to
		// this view.
		DataManager evtMgr = DataManager.getInstance();
		evtMgr.removeListener(DataManager.EVT_ImageLoaded, this);
		evtMgr.removeListener(DataManager.EVT_UserAvatarSaved, this);
		evtMgr.removeListener(DataManager.EVT_UserAvatarSaveFailed,  this);
		evtMgr.removeListener(DataManager.EVT_ChildAvatarSaveFailed, this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	public void onFinishInflate(){
		DataManager evtMgr = DataManager.getInstance();
		evtMgr.addListener(DataManager.EVT_ImageLoaded, this);
		evtMgr.addListener(DataManager.EVT_UserAvatarSaved, this);
		evtMgr.addListener(DataManager.EVT_UserAvatarSaveFailed, this);
		evtMgr.addListener(DataManager.EVT_ChildAvatarSaveFailed, this);
		
		//Retrieving of variables
		m_profileTitleBlock = (ViewGroup) findViewById(R.id.profile_title_block);
        // The selector is looked up from the root view, not from this layout. It must therefore
        // sit in the same window hierarchy, or show and hide will throw.
        m_avatarSelector =	(AvatarSelector) getRootView().findViewById(R.id.profile_avatar_selector);
        m_profileName =	(TextView) findViewById(R.id.display_name_text);
        m_profileImageView = (ImageView) findViewById(R.id.profile_image);		
        
		//Avatar onClick Listener
		OnClickListener avatarListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				showAvatarSelector();
			}			
		};
		
		//Assigning onClick Listeners
		TextView changeProfileText = (TextView)m_profileTitleBlock.findViewById(R.id.change_profile_text);
		changeProfileText.setOnClickListener(avatarListener);		
		ImageView profileImage = (ImageView) m_profileTitleBlock.findViewById(R.id.profile_image);
		profileImage.setOnClickListener(avatarListener);

		//Loading edit profile icon		
		ImageView editProfileIcon = (ImageView) m_profileTitleBlock.findViewById(R.id.edit_profile_icon);
		editProfileIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {	
				LoginManager.getInstance().editDIDProfile();
			}
			
		});
	}

	/**
     * Changes the profile's avatar.
     * 
     * @param url - The URL of the new avatar.
     */
    public void setAvatar(String url) {
    	//Load new URL and display it.
    	m_url = url;
    	// m_url is assigned before the load starts, so an EVT_ImageLoaded raised during loadImage
    	// already matches it.
    	loadImageFromUrl(url);
    }
    
	/**
     * Sets the given listener as the one to listen for avatar selection.
     * 
     * @param listener - The listener to listen for avatar selection.
     */
	public void setAvatarSelectedListener(AvatarSelector.AvatarSelectedListener listener) {
		m_avatarSelector.setAvatarSelectedListener(listener);
	}

	/**
	 * Sets whether this ProfileTitle shows a child's profile.
	 * 
	 */
	public void setIsForChildProfile(boolean isForChildProfile){
		m_isForChildProfile = isForChildProfile;
	}

    /**
     * Changes the displayed name.
     * 
     * @param name - The name to display.
     */
    public void setProfileName(String name) {
    	m_profileName.setText(name);
    }

    /**
     * Shows the avatar selector.
     */
    public void showAvatarSelector() {
    	m_profileTitleBlock.setVisibility(INVISIBLE);
    	m_avatarSelector.setVisibility(VISIBLE);
    }

}
