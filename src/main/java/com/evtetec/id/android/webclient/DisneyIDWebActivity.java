/*
 * Hosts a wrapper web view inside a linear layout group, and keeps the group's children and a
 * progress fragment in step with page events. Callbacks from the wrapper and from popup web views
 * never change the views directly. Instead they post message codes to a handler, which shows,
 * hides, stacks or removes children. Popup windows are inserted at index 0, so the newest popup is
 * the first child and the main web view sits after it. The request arrives as a parcelable intent
 * extra, is handed to the wrapper in onCreate and started in onResume, and the wrapper's response
 * code becomes the activity result.
 */
package com.evtetec.id.android.webclient;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class DisneyIDWebActivity extends FragmentActivity {
	private static final String TAG = DisneyIDWebActivity.class.getSimpleName();

    /**
     * Message codes posted to mHandler; each value only selects a branch in
     * CustomHandler.handleMessage, so the codes just have to stay distinct.
     */
    private static final int MSG_RESET_PROGRESS = 0x08;
    private static final int MSG_START_PROGRESS = 0x09;
    private static final int MSG_RESTORE_WEB_VIEW = 0x10;
    private static final int MSG_SHOW_TOP_WEB_VIEW = 0x11;
    private static final int MSG_REMOVE_TOP_WEB_VIEW = 0x12;
    
    /**
     * Resource names are looked up at runtime with getIdentifier, so the hosting app must supply a
     * layout and a view id with exactly these names.
     */
    private static final String DID_WEBVIEW_GROUP = "did_webview_group";
    private static final String DID_ACTIVITY_LAYOUT = "did_activity_layout";
    
    /**
     * Tag of the single progress fragment; start, stop and progress updates look the fragment up
     * by this tag rather than trusting mDisneyIDWebProgress, which each lookup overwrites.
     */
    private static final String TAG_DID_PROGRESS = "DID_PROGRESS";
    
    /**
     * Key of the intent extra under which the caller puts the parcelable request read in onCreate.
     */
    protected static final String REQUEST_EXTRA_NAME = "com.evtetec.id.android.webclient.REQUEST";
    
    private Context mContext;
    private LinearLayout webViewGroup;
    private DisneyIDWebView mDisneyIDWebView;
    private DisneyIDWebProgress mDisneyIDWebProgress;
    
    /**
     * Holds the activity only through a weak reference, so queued messages don't keep it alive;
     * messages that arrive after it has been collected are dropped.
     */
    private static class CustomHandler extends Handler {
        
        private final WeakReference<DisneyIDWebActivity> mActivity;
         
        public CustomHandler(DisneyIDWebActivity activity) {
        	this.mActivity = new WeakReference<DisneyIDWebActivity>(activity);
	    }
        
	    @Override
	    public void handleMessage(Message msg) {
        	DisneyIDWebActivity activity = mActivity.get();
        	if(activity != null) {
        		switch(msg.what) {
		            case MSG_RESET_PROGRESS:
		                activity.stopProgress();
		                
		                // Only child 0 is shown: with popups open that is the top popup, so the
		                // views beneath it stay hidden.
		                if((activity.webViewGroup != null) && (activity.webViewGroup.getChildAt(0) != null)) {
		                	activity.webViewGroup.getChildAt(0).setVisibility(View.VISIBLE);
		                	activity.webViewGroup.setVisibility(View.VISIBLE);
		                }
		                
		                break;
		                
		            case MSG_START_PROGRESS:
		            	activity.startProgress();
		                
		            	if((activity.webViewGroup != null) && (activity.webViewGroup.getChildAt(0) != null)) {
		            		activity.webViewGroup.getChildAt(0).setVisibility(View.GONE);
		            		activity.webViewGroup.setVisibility(View.GONE);
		            	}
		            	
		            	break;
		            	
		            // Hides every child, including the popup just inserted at index 0, until that
		            // popup's page finishes and MSG_RESET_PROGRESS shows child 0 again.
		            case MSG_SHOW_TOP_WEB_VIEW:
		            	activity.startProgress();
		            	
		            	if(activity.webViewGroup != null) {
		            		int nChildCount = activity.webViewGroup.getChildCount();
		            		
		            		for(int i = 0; i < nChildCount; i++) {
		            			activity.webViewGroup.getChildAt(i).setVisibility(View.GONE);
		            		}
		            	}
		            	
		            	break;
		            	
		            // Closes the top popup and shows the view beneath it, which has moved to index
		            // 0. The main web view is the last child, so with no popup left this does nothing.
		            case MSG_REMOVE_TOP_WEB_VIEW:
		            	if((activity.webViewGroup != null) && (activity.webViewGroup.getChildCount() > 1)) {
		            		activity.stopProgress();
		            		activity.webViewGroup.removeViewAt(0);
		            		activity.webViewGroup.getChildAt(0).setVisibility(View.VISIBLE);
		            	}
		            	
		            	break;
		                
		            // Drops every popup and makes the main web view the only child again; sent
		            // when the wrapper reports a closed window.
		            case MSG_RESTORE_WEB_VIEW:
		            	if(activity.webViewGroup != null) {
		            		activity.webViewGroup.removeAllViews();
		            		activity.webViewGroup.addView(activity.mDisneyIDWebView.getWebView());
		            		activity.webViewGroup.invalidate();
		            	}
		            	
		            	break;
		        }
	        }
	    }
    }
    
    /**
     * Created when the activity is constructed, so it exists before any callback registered in
     * onCreate can post to it.
     */
    private final Handler mHandler = new CustomHandler(this); 
    
    /**
     * Acts only while the progress fragment is visible, that is while a page is loading; losing
     * the network at that point ends the request with a network error result.
     */
    private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(!isFinishing()) {
	            if(mDisneyIDWebProgress == null || !mDisneyIDWebProgress.isVisible()) {
	                return;
	            }
	            if(!DisneyIDWebUtils.isConnected(mContext)) {
	                Log.w(TAG, "No network connection available.");
	                
	                mDisneyIDWebView.finishWithErrorResult(mDisneyIDWebView.getRequest(), DisneyIDWebErrorCode.RESULT_NETWORK_ERROR);
	            }
            }
        }
    };
    
    /**
     * Looks the fragment up again by tag because the field may refer to one already removed; if no
     * fragment is attached, the progress value is dropped.
     */
    private void onProgress(int progress) {
    	if(!isFinishing()) {
	        mDisneyIDWebProgress = (DisneyIDWebProgress)getSupportFragmentManager().findFragmentByTag(TAG_DID_PROGRESS);
	        
	        if(mDisneyIDWebProgress != null) {
	            mDisneyIDWebProgress.setProgress(progress);
	        }
    	}
    }
    
    /**
     * Adds the progress fragment over the content root only when none is attached, so repeated
     * start messages never stack fragments. commitAllowingStateLoss lets this run after state is
     * saved, and an IllegalStateException is swallowed, which leaves no indicator.
     */
    private void startProgress() {
    	if(!isFinishing()) {
	        FragmentManager fm = getSupportFragmentManager();
	        mDisneyIDWebProgress = (DisneyIDWebProgress)fm.findFragmentByTag(TAG_DID_PROGRESS);
	        
	        if(mDisneyIDWebProgress == null) {
	            mDisneyIDWebProgress = new DisneyIDWebProgress();
	            if(!isFinishing()) {
	            	try {
	            		fm.beginTransaction().add(android.R.id.content, mDisneyIDWebProgress, TAG_DID_PROGRESS).commitAllowingStateLoss();
	            	} catch(IllegalStateException e) {
	            		
	            	}
	            }
	        } 
    	}
    }
    
    /**
     * Removes the attached progress fragment; with none attached this does nothing, so repeated
     * stop messages are harmless.
     */
    private void stopProgress() {
    	if(!isFinishing()) {
	        FragmentManager fm = getSupportFragmentManager();
	        mDisneyIDWebProgress = (DisneyIDWebProgress)fm.findFragmentByTag(TAG_DID_PROGRESS);
	        
	        if(mDisneyIDWebProgress != null) {
	        	if(!isFinishing()) {
	        		try {
	        			fm.beginTransaction().remove(mDisneyIDWebProgress).commitAllowingStateLoss();
	        		} catch(IllegalStateException e) {
	        			
	        		}
	        	}
	        }
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Forwarded after super so the wrapper sees results of activities it launched.
        mDisneyIDWebView.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        mDisneyIDWebView = new DisneyIDWebView(mContext);
        // All view changes from these callbacks go through mHandler, so they run on the main
        // looper in the order they were posted.
        mDisneyIDWebView.onCreate(new DisneyIDWebView.IDisneyIDWebView() {
        	@Override
		    public void onCloseWindow() {
		        final Message msg = new Message();
		        msg.what = MSG_RESTORE_WEB_VIEW;
		        mHandler.sendMessage(msg);
		    }
        	
        	@Override
        	public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
		        // Builds a popup web view, inserts it at index 0 above the current views, and
		        // hands it back through the WebViewTransport in resultMsg, which must be sent for
		        // the popup to receive its page. Any failure is only logged, and true is still
		        // returned.
		        try {
		            WebView childView = new WebView(mContext);
		            childView.setWebViewClient(new WebViewClient() {
		                @Override
		                public void onPageFinished(final WebView view, final String url) {
		                    final Message msg = new Message();
		                    msg.what = MSG_RESET_PROGRESS;
		                    mHandler.sendMessage(msg);
		                }
		
		                @Override
		                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		                    Log.d(TAG, "shouldOverrideUrlLoading() " + url);
		                    
		                    boolean value = false;
		                    
		                    // A URL that externalRequest accepts closes this popup and is not
		                    // loaded in it; any other URL loads normally.
		                    if(DisneyIDWebUtils.externalRequest(mContext, url)) {
		                    	final Message msg = new Message();
		                    	msg.what = MSG_REMOVE_TOP_WEB_VIEW;
		                    	mHandler.sendMessage(msg);
		                    	
		                    	value = true;
		                    }
		                    
		                    return value;
		                }
		            });
		
		            webViewGroup.addView(childView, 0);
		
		            WebViewTransport transport = (WebViewTransport)resultMsg.obj;
		            
		            if(transport != null) {
		                transport.setWebView(childView);
		            }
		            
		            resultMsg.sendToTarget();
		            
		            final Message msg = new Message();
		            msg.what = MSG_SHOW_TOP_WEB_VIEW;
		            mHandler.sendMessage(msg);
		            
		        } catch(Throwable t) {
		            Log.e(TAG, "onCreateWindow()", t);
		        }
		        
		        return true;
		    }
        	
		    @Override
		    public void onPageStarted() {
		        final Message msg = new Message();
		        msg.what = MSG_START_PROGRESS;
		        mHandler.sendMessage(msg);
		    }
		    
		    @Override
		    public void onProgressChanged(final int progress) {
		        onProgress(progress);
		    }
		    
		    @Override
		    public void onReady() {
		    	// The request is issued only once; later onReady calls skip straight to the
		    	// visibility check.
		    	if(!mDisneyIDWebView.hasMadeRequest()) {
		    		mDisneyIDWebView.handleRequest();
		    	}
		    	
		    	// Silent requests keep the progress indicator up and the views hidden, except
		    	// new-prospect requests, which are revealed like interactive ones.
		    	if(!DisneyIDWebUtils.isSilentRequest(mDisneyIDWebView.getRequest().getRequestCode()) || (mDisneyIDWebView.getRequest().getRequestCode() == DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT)) {
		    		final Message msg = new Message();
                    msg.what = MSG_RESET_PROGRESS;
                    mHandler.sendMessage(msg);
		    	}
		    }
		    
		    @Override
		    public void onResponse(final DisneyIDWebResponse webResponse) {
		        // The caller gets the response code as the result code and the launching intent
		        // itself as the data, not a new intent.
		        Intent data = getIntent();
		        setResult(webResponse.getResponseCode(), data);
		        
		        finish();
		    }
        });
        
        final Intent intent = getIntent();
        final DisneyIDWebRequest webRequest = intent.getParcelableExtra(REQUEST_EXTRA_NAME);
        
        mDisneyIDWebView.setRequest(webRequest);
        
        // Registered here and unregistered in onDestroy, so the receiver spans the whole activity
        // lifetime.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        setContentView(getResources().getIdentifier(DID_ACTIVITY_LAYOUT, "layout", getPackageName()));
        webViewGroup = (LinearLayout)this.findViewById(getResources().getIdentifier(DID_WEBVIEW_GROUP, "id", getPackageName()));
        
        // setLayerType exists from API 11, and this test lets only levels above Honeycomb, from 12
        // on, reach it; the NewApi suppression covers this call.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
        	// Render the web view group with a software layer
        	webViewGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        
        mDisneyIDWebView.onDestroy();
        
        unregisterReceiver(mConnReceiver);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean value = true;
        // Only the first back press is handled here; key repeats and other keys go to the default
        // handling.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (mDisneyIDWebView != null) && (webViewGroup != null)) {
        	// For these request codes back cancels the whole request at once, ignoring popups and
        	// page history.
        	if((mDisneyIDWebView.getRequest().getRequestCode() == DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN) || (mDisneyIDWebView.getRequest().getRequestCode() == DisneyIDWebRequestCode.REQUEST_GOOGLE_LOGIN) || (mDisneyIDWebView.getRequest().getRequestCode() == DisneyIDWebRequestCode.REQUEST_UPDATE_PROFILE) || (mDisneyIDWebView.getRequest().getRequestCode() == DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT)) {
        		mDisneyIDWebView.cancelRequest();
        	} else {
        		// Otherwise back closes the top popup first. With one popup open, a first press
        		// removes it, and the next press goes back in history, or cancels when there is no
        		// history left.
        		if((webViewGroup != null) && (webViewGroup.getChildCount() > 1)) {
	            	final Message msg = new Message();
	            	msg.what = MSG_REMOVE_TOP_WEB_VIEW;
	            	mHandler.sendMessage(msg);
	            	
	            	return value;
        		}
        		
		        // This handles going back in the current WebView
		        if((mDisneyIDWebView.getWebView() != null) && mDisneyIDWebView.getWebView().canGoBack()) {
		            mDisneyIDWebView.getWebView().goBack();
		        } else {
		        	mDisneyIDWebView.cancelRequest();
		        }
        	}
        } else {
        	value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        
        mDisneyIDWebView.onPause();
    }

    @SuppressLint("AddJavascriptInterface")
	@Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        
        // Setup runs only until the wrapper reports ready, so a later resume doesn't re-add the
        // view or restart the request. The view stays invisible here until a reset message shows
        // child 0.
        if(!mDisneyIDWebView.isReady()) {
	        mDisneyIDWebView.getWebView().setVisibility(View.INVISIBLE);
	        
	        mDisneyIDWebView.getWebView().requestFocus(View.FOCUS_DOWN);
	        
	        // A view can have only one parent, so the old parent is cleared before the web view is
	        // inserted at index 0; the cast assumes that parent is a LinearLayout.
	        if(mDisneyIDWebView.getWebView().getParent() != null) {
	            ((LinearLayout)mDisneyIDWebView.getWebView().getParent()).removeAllViews();
	        }
	        
	        webViewGroup.addView(mDisneyIDWebView.getWebView(), 0);
	        
	        mDisneyIDWebView.onResume();
	        
	        // The request starts only after the web view is attached and the wrapper has been
	        // resumed.
	        mDisneyIDWebView.initRequest();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        mDisneyIDWebView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        
        mDisneyIDWebView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        
        mDisneyIDWebView.onStop();
    }
}
