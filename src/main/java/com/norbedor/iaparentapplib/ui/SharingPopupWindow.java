package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AnalyticsManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.sharing.Sharing;
import com.norbedor.iaparentapplib.sharing.adapters.ActivityForEmail;
import com.norbedor.iaparentapplib.sharing.adapters.ActivityForFacebook;
import com.norbedor.iaparentapplib.sharing.adapters.ActivityForInstagram;
import com.norbedor.iaparentapplib.sharing.adapters.ActivityForPinterest;
import com.norbedor.iaparentapplib.sharing.providers.EmailSharing;
import com.norbedor.iaparentapplib.sharing.providers.FacebookSharing;
import com.norbedor.iaparentapplib.sharing.providers.InstagramSharing;
import com.norbedor.iaparentapplib.sharing.providers.PinterestSharing;

/**
 * Class representing the sharing pop up shown when selected sharing button, contains the detail such as avatars and actions buttons such as pinterest
 * 
 */
public class SharingPopupWindow extends PopupWindow {

	/**
	 * Starts dirty, so the first showAbove measures.
	 */
	private boolean m_isMeasurementDirty = true;

	private Activity m_activityToShare;
	private FragmentActivity m_activity; 
	private SharingActionBar m_shareActionBarLayout;
	private Sharing m_sharingService;

	/**
	 * Constructor for Sharing PopupWindow
	 * 
	 * @param activity - The activity to run the Sharing PopupWindow
	 */
	public SharingPopupWindow(FragmentActivity activity){

		//Initialization of Components
		m_activityToShare = null;
		m_activity = activity;
		m_shareActionBarLayout = (SharingActionBar) ((LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lib_share_action_bar, null, false);		
		this.setContentView(m_shareActionBarLayout);

		//Attach a transparent background
		ColorDrawable transparentColor = new ColorDrawable();
		// A non-null background lets the popup react to outside touches and the back key. Alpha 0
		// leaves only the bar's own nine-patch visible.
		transparentColor.setAlpha(0);
		this.setBackgroundDrawable(transparentColor);

		//Setting Window Properties
		setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// 0 turns off the window animation.
		setAnimationStyle(0); 

		//Setting Sharing Services
		FragmentManager fm = m_activity.getSupportFragmentManager();
		// An existing Sharing fragment is reused by tag, so several popups in one activity share
		// it. The commit below is asynchronous, so a new fragment is attached only later.
		m_sharingService = (Sharing) fm.findFragmentByTag(Sharing.SHARING_FRAGMENT_TAG);
		if(m_sharingService == null){
			m_sharingService = new Sharing();
			FragmentTransaction fragTransaction = fm.beginTransaction();
			fragTransaction.add(m_sharingService, Sharing.SHARING_FRAGMENT_TAG);
			fragTransaction.commit();	
		}

		//Configure the various sharing buttons. 
		configureButtons();
	}

	/**
	 * Logs a share with analytics depending on share target and the current screen. 
	 * 
	 * @param shareTarget - The target of the share, as in which social share service was selected.
	 * @param activity - The activity being shared.
	 */
	private void LogShare(String shareTarget, Activity activity) {
		//Log the event
		if(TransitionManager.getInstance().getCurrentScreen().equals("NewsFeed"))
			AnalyticsManager.LogParentPortalAction("share_from_my_feed", shareTarget, activity.Id);
		else if(TransitionManager.getInstance().getCurrentScreen().equals("NewsFeedDetail"))
			AnalyticsManager.LogParentPortalAction("share_from_detail_page", shareTarget, activity.Id);
		else
			AnalyticsManager.LogParentPortalAction("share_from_" + TransitionManager.getInstance().getCurrentScreen(), shareTarget, activity.Id);
	}
	
	/**
	 * Configures the sharing services for each button. Logs the events with analytics and shares the post.
	 */
	private void configureButtons(){

		//Facebook Button
		m_shareActionBarLayout.findViewById(R.id.share_bar_facebook_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every button requires a login. Without one, the login prompt is shown and the
				// popup stays open.
				if(LoginManager.getInstance().isLoggedIn()){
					FacebookSharing facebookSharing = m_sharingService.getSharingProvider(FacebookSharing.class);
					if(facebookSharing != null){
						// m_activityToShare must be set through setActivityToShare before any
						// button is tapped. Child activities are shared as the cached bitmap;
						// others are shared as a post.
						if (m_activityToShare.IsChildActivity()) 
							facebookSharing.shareImage(ImageDataManager.getInstance().getBitmapFromMemCache(m_activityToShare.ImageUrl));						
						else
							facebookSharing.sharePost(new ActivityForFacebook(m_activityToShare, m_activity.getResources()));
					}

					//Log the event
					LogShare("facebook", m_activityToShare);

					dismiss();
				}else{
					LoginManager.getInstance().displayLogInPrompt(m_activity);
				}
			}
		});

		//Instagram Button
		m_shareActionBarLayout.findViewById(R.id.share_bar_instagram_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(LoginManager.getInstance().isLoggedIn()){
					InstagramSharing instagramSharing = m_sharingService.getSharingProvider(InstagramSharing.class);
					// A missing provider shows a toast, but the share is still logged and the
					// popup dismissed. The other buttons do the same.
					if(instagramSharing != null)
						instagramSharing.shareImage(new ActivityForInstagram(m_activityToShare, m_activity.getResources()));
					else
						Toast.makeText(m_activity, R.string.LIB_sharing_instagram_not_installed, Toast.LENGTH_SHORT).show();

					//Log the event
					LogShare("instagram", m_activityToShare);

					dismiss();
				}else{
					LoginManager.getInstance().displayLogInPrompt(m_activity);
				}
			}
		});

		//E-mail Button
		m_shareActionBarLayout.findViewById(R.id.share_bar_email_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(LoginManager.getInstance().isLoggedIn()){
					EmailSharing emailSharing = m_sharingService.getSharingProvider(EmailSharing.class);
					if(emailSharing != null)
						emailSharing.share(new ActivityForEmail(m_activityToShare, m_activity.getResources()));

					//Log the event
					LogShare("email", m_activityToShare);

					dismiss();

				}else{
					LoginManager.getInstance().displayLogInPrompt(m_activity);
				}
			}
		});

		//Pinterest Button
		m_shareActionBarLayout.findViewById(R.id.share_bar_pinterest_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(LoginManager.getInstance().isLoggedIn()){
					PinterestSharing pinterestSharing = m_sharingService.getSharingProvider(PinterestSharing.class);
					if(pinterestSharing != null){
						if(pinterestSharing.isDeviceCompatible())
							pinterestSharing.share(new ActivityForPinterest(m_activityToShare, m_activity.getResources()));
						else
							Toast.makeText(m_activity, R.string.LIB_sharing_pinterest_not_compatible, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(m_activity, R.string.LIB_sharing_pinterest_not_installed, Toast.LENGTH_SHORT).show();
					}

					//Log the event
					LogShare("pinterest", m_activityToShare);

					dismiss();

				}else{
					LoginManager.getInstance().displayLogInPrompt(m_activity);
				}
			}
		});
	}

	/**
	 * Measure the share bar dimensions. This must be called before the share bar is shown so that positioning works correctly.
	 */
	private void measureContent(){
		//Measure the size of the ActionBar solely by content, not by its specified dimension.
		int anyValue = 10000;
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(anyValue, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(anyValue, View.MeasureSpec.AT_MOST);
		// 10000 only bounds the AT_MOST specs, so the bar takes its content size.
		m_shareActionBarLayout.measure(heightMeasureSpec, widthMeasureSpec);
		m_isMeasurementDirty = false;
	}

	/**
	 * Sets the activity that will be used by the social networks that can share it.
	 * 
	 * @param activityToShare - The UserActivity to be used for sharing
	 */
	public void setActivityToShare(Activity activityToShare){			
		m_activityToShare = activityToShare;
	}

	/**
	 * Sets if Visible or not for specified buttons using its ID
	 * 
	 * @param shareButtonId - id of the the button
	 * @param show - true if visible, else false
	 */
	public void setShareActionVisibility(int shareButtonId, boolean show){
		View actionButton = m_shareActionBarLayout.findViewById(shareButtonId);
		if(actionButton != null){

			if(show)
				actionButton.setVisibility(View.VISIBLE);
			else
				actionButton.setVisibility(View.GONE);

			// The next showAbove remeasures before computing offsets.
			m_isMeasurementDirty = true; //since this visibility change will mess with measurements
		}else{
			// An unknown id is only logged. The measurement flag is left unchanged.
			Log.w("SharingActionBar", "Specified share button could not be found. Specified id = " + shareButtonId);
		}
	}

	/**
	 * Shows the sharing pop up window, the buttons and all, above the anchor view. The offset is used for padding and so on
	 * 
	 * @param anchor - View to align the pop up to.
	 * @param xOffset - Horizontal offset in pixels to add to the alignment of the anchor.
	 * @param yOffset - Vertical offset in pixels to add to alignment of the anchor.
	 */
	public void showAbove(View anchor, int xOffset, int yOffset) {

		// This must come before showing. The pointer offset is applied on the bar's next layout.
		m_shareActionBarLayout.horizontallyAlignPointerWith(anchor);

		if(m_isMeasurementDirty)
			measureContent();

		//Supply negative width and height to pad to the upper-left of anchor view
		int popupX = -m_shareActionBarLayout.getMeasuredWidth() + anchor.getWidth() + xOffset;
		int popupY = -m_shareActionBarLayout.getMeasuredHeight() - anchor.getHeight() + yOffset;

		showAsDropDown(anchor, popupX, popupY);
	}
}
