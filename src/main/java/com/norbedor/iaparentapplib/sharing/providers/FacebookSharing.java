/*
 * Shares content to Facebook through the Facebook SDK, either as a link post or as an image handed
 * to the installed Facebook app. sharePost prefers the native share dialog and falls back to a web
 * feed dialog. shareImage writes the bitmap to a file and sends it to the Facebook app package. A
 * UiLifecycleHelper built around the host Activity tracks the session and pending dialog calls, so
 * the host must forward its lifecycle callbacks and onActivityResult to the matching methods here
 * for native share results to be delivered.
 */
package com.norbedor.iaparentapplib.sharing.providers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.helpers.FileSystem;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.File;

public class FacebookSharing implements SharingProvider {

    private static final String LOG_TAG = "FacebookSharing";
    
    private Activity m_activity;
    private UiLifecycleHelper m_uiHelper;

    private static final String MIME_TYPE_IMAGE = "image/*";
	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

	
    /**
     * Session status changes reach the helper through this callback, which only logs them via
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    
    public FacebookSharing(Activity activity) {
        m_activity = activity;
        m_uiHelper = new UiLifecycleHelper(m_activity, callback);
    }
    
    /**
     * Asks the package manager for the Facebook app; a NameNotFoundException means it is absent,
     * so the result is false.
     */
    private boolean isFacebookAppInstalled() {
       	boolean installed;

	    try {
	    	m_activity.getPackageManager().getApplicationInfo(FACEBOOK_APP_PACKAGE, 0);
	    	installed = true; 
	    } catch (PackageManager.NameNotFoundException e) {
	    	installed = false;
	    }
	    return installed;	
    }
    
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i(LOG_TAG, "Session state on change is " + state.toString());
        if (exception != null) {
            Log.w(LOG_TAG, exception.getMessage());
        }
        
    }
    
    /**
     * Fallback when the native share dialog cannot be presented: shows a web feed dialog built
     * from the same postable fields.
     */
    private void shareUsingFeedDialog(FacebookPostable postable) {        
        WebDialog feedDialog = new WebDialog.FeedDialogBuilder(
                         m_activity)
         .setLink(postable.getLink())
         .setName(postable.getTitle())
         .setDescription(postable.getDescription())
         .setPicture(postable.getPictureURL())
         .setCaption(postable.getCaption())
        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values,FacebookException error) {
                // A dialog that completes without error but lacks a post_id was closed without
                // posting, so only a post_id brings the success toast. Cancellation in either form
                // is only logged, and any other error shows the failure toast.
                if (error == null) {
                    final String postId = values.getString("post_id");
                    if (postId != null) {
                        Log.i(LOG_TAG, "Sharing via facebook web dialog succeeded");
                        Toast.makeText(m_activity, m_activity.getString(R.string.LIB_sharing_success), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Log.i(LOG_TAG, "Sharing via facebook web dialog cancelled by user");                  
                    }
                }
                else if (error instanceof FacebookOperationCanceledException) {
                    Log.i(LOG_TAG, "Sharing via facebook web dialog cancelled by user. FacebookOperationCanceledException");                  
                }
                else {
                    Toast.makeText(m_activity.getApplicationContext(), 
                            m_activity.getString(R.string.LIB_sharing_failed),
                            Toast.LENGTH_SHORT).show();
                }
                
            }
        })
         .build();
        feedDialog.show();
    }

    /**
     * Always true: availability is decided per call, by share-dialog support in sharePost and by
     * the installed app in shareImage.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }
    
    /**
     * Must be called from the host Activity's onActivityResult so the helper can match the result
     * to the pending share dialog call registered in sharePost; the outcome is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i(LOG_TAG,"Success!");
            }
    
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e(LOG_TAG, "Error: " + error.toString());
            }
        });
    }

    /**
     * onCreate through onStop forward the host Activity's lifecycle to the helper, which keeps
     * session state and pending calls across pause, recreation and destruction.
     */
    public void onCreate(final Bundle savedInstanceState){
        m_uiHelper.onCreate(savedInstanceState);
    }

    public void onDestroy(){
        m_uiHelper.onDestroy();
    }

    public void onPause() {
        m_uiHelper.onPause();
    }

    public void onResume() {
        m_uiHelper.onResume();
    }

    public void onSaveInstanceState(Bundle bundle) {
        m_uiHelper.onSaveInstanceState(bundle);
    }

    public void onStop() {
        m_uiHelper.onStop();
    }
    
    public void  shareImage(Bitmap bitmap){
    	
    	boolean facebookAppInstalled = this.isFacebookAppInstalled();
    	
    	// Check if facebook is installed - otherwise image sharing does not work
    	if (!facebookAppInstalled){
    		
    		Toast.makeText(m_activity, R.string.LIB_sharing_facebook_image_sharing_unavailable, Toast.LENGTH_SHORT).show();
    	
    	}else {
    	
    		// Save bitmap to file
    		File file = (bitmap == null) ? null : FileSystem.saveImageToFile(bitmap, "facebook_share.jpg");
		            
    		// A null bitmap or a failed save leaves file null, and the user gets the generic
    		// unavailable toast instead of an intent.
    		if (file == null) {
    			Toast.makeText(m_activity, R.string.LIB_sharing__generic_unavailable, Toast.LENGTH_SHORT).show();	
    		}else {
    			// The send intent is bound to the Facebook package with an image MIME type, so the
    			// system opens that app directly without a chooser.
    			Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    			intent.setPackage(FACEBOOK_APP_PACKAGE);
    			intent.setType(MIME_TYPE_IMAGE);

    			m_activity.startActivityForResult(intent, 0);		            		            
    		}
    	}		
    }

    
    public void sharePost (FacebookPostable postable) {
        // The native share dialog is used only when the SDK reports it can be presented. Its
        // pending call is handed to the helper so the result arriving in onActivityResult can be
        // matched to it.
        if (FacebookDialog.canPresentShareDialog(m_activity.getApplicationContext(), 
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(m_activity)
                .setLink(postable.getLink())
                .setName(postable.getTitle())
                .setDescription(postable.getDescription())
                .setPicture(postable.getPictureURL())
                .setCaption(postable.getCaption())
                .build();
            m_uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            shareUsingFeedDialog(postable);
        }
    }
}
