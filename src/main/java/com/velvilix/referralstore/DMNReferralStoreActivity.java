/*
 * Full-screen WebView activity that shows a referral store. onCreate checks the analytics library
 * version, reads URLs and IDs from intent extras with defaults, builds a device-description
 * entity, then either loads a bundled offline page or, when the GCS call is enabled, fetches
 * config JSON and loads the boot URL. When the boot page finishes, ReferralStoreWebViewClient
 * injects that JSON through getGCSData, sometimes rewriting its storeURL first. URLs the page
 * opens for analytics or market links are caught and handled natively. bootUrl, jsonString and
 * progressBar are shared between the HTTP callback and the web client.
 */
package com.velvilix.referralstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.disneymobile.analytics.DMOAnalytics;
import com.velvilix.referralstore.entities.DMNAnalyticsEntity;
import com.velvilix.referralstore.entities.DMNReferralStoreEntity;
import com.velvilix.referralstore.utils.DMNReferralStoreUtils;
import com.velvilix.referralstore.utils.HttpCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class DMNReferralStoreActivity extends Activity
{
	private static final String TAG = "ReferralStore";
	
	/**
	 * Intent extra keys a caller uses to pass the store's URLs and user and app IDs.
	 */
	public static final String BOOT_URL = "boot_url";
	public static final String GCS_URL = "gcs_url";
	public static final String DMO_USER_ID = "dmo_user_id";
	public static final String DISNEY_ID = "disney_id";
	public static final String APP_ID = "app_id";
	
	private WebView referralStoreWebView;
	
	private String bootUrl;
	private String gcsUrl;
	private String disneyId;
	private String disneyUserId;
	private String dmoUserId;
	private String appId;
	private boolean enableDebugLog;
	private ProgressDialog progressBar;
	private String jsonString;
	private DMNReferralStoreEntity referralStoreEntity;
	
	
	private void initDataFromIntent()
	{
		// With no extras every field stays null, and the defaults below apply.
		if(getIntent().getExtras() != null){
			bootUrl = getIntent().getExtras().getString(BOOT_URL);
			gcsUrl = getIntent().getExtras().getString(GCS_URL);
			dmoUserId = getIntent().getExtras().getString(DMO_USER_ID);
			disneyId = getIntent().getExtras().getString(DISNEY_ID);
			appId = getIntent().getExtras().getString(APP_ID);
		}
		
		StringBuffer paramString = new StringBuffer();
		// A null or malformed URL is replaced by the default and a note is added; all notes are
		// logged together as one error at the end.
		if(bootUrl == null){
			bootUrl = "http://referralstore-cdn.example/mobilenetwork/referralstore/bootstrap/";
			paramString.append("boot_url is missing." + " \n");
		} else if(!URLUtil.isValidUrl(bootUrl)){
			bootUrl="http://referralstore-cdn.example/mobilenetwork/referralstore/bootstrap/";
			paramString.append("Invalid bootUrl." + " \n");	
		}
		if(gcsUrl == null){
			gcsUrl = "https://referralstore-api.example/mobilenetwork/referralstore/v1/config";
			paramString.append("gcs_url is missing." + " \n");	
		} else if(!URLUtil.isValidUrl(gcsUrl)){
			gcsUrl= "https://referralstore-api.example/mobilenetwork/referralstore/v1/config";
			paramString.append("Invalid gcs_url." + " \n");	
		}
		
		// disneyId wins over dmoUserId as the player id used in analytics; both may be null.
		disneyUserId = disneyId != null ? disneyId : dmoUserId;
		
		appId = appId != null ? appId : "com.example.referralstore";
		
		if(paramString.length() > 0){
			logError("Initialization error:Missing parameters - " + paramString.toString());
		}
	}
	
	private void initWebView(){
		referralStoreWebView = new WebView(this);
		// JavaScript must be on for the javascript: getGCSData call made after the boot page
		// loads.
		referralStoreWebView.getSettings().setJavaScriptEnabled(true);
		referralStoreWebView.getSettings().setDomStorageEnabled(true); 
		referralStoreWebView.getSettings().setAllowFileAccess(true);
		referralStoreWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setContentView(referralStoreWebView);
		WebChromeClient client = new WebChromeClient();
		referralStoreWebView.setWebChromeClient(client);
	}
	
	private void loadOfflinePage(){
		referralStoreWebView.loadUrl("file:///android_asset/offline.html");
	}
	
	private void loadUrlInWebView(final String url){
		// Posts to the UI thread, since WebView methods must run there and this is called from the
		// HTTP callback.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				referralStoreWebView.loadUrl(url);
				logDebug("Loading URL:" +url);
			}
		});
		
	}
	
	private void logDebug(String message) {
		// enableDebugLog starts false, so debug messages are dropped unless it is set.
		if (enableDebugLog) {
			Log.d(TAG, message);
		}
	}
	private void logError(String message) {
		Log.e(TAG, message);
	}
	
	
	/**
	 * Built once and cached; later calls return the same object. Call only after
	 * initDataFromIntent, since it copies gcsUrl, IDs and appId as they are at that moment.
	 */
	public DMNReferralStoreEntity initalizeEntity(){
		if(referralStoreEntity == null){
			String deviceType = isTablet(getApplicationContext()) ? "Tablet" : "Phone";	
			referralStoreEntity = new DMNReferralStoreEntity();
			
			// Temporary WebView used only to read the default user-agent string.
			WebView web = new WebView(this);
			referralStoreEntity.setUserAgentStr(web.getSettings().getUserAgentString());
			DisplayMetrics metrics = getResources().getDisplayMetrics(); 
			
			referralStoreEntity.setLanguage(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
			referralStoreEntity.setPixelDensity(""+ metrics.densityDpi);
			referralStoreEntity.setDeviceType(deviceType);
			// Example: a 1080x1920 screen gives "1080X1920".
			referralStoreEntity.setDimensions(""+ metrics.widthPixels + "X" + metrics.heightPixels);
			referralStoreEntity.setHeight(metrics.heightPixels);
			referralStoreEntity.setWidth(metrics.widthPixels);
			referralStoreEntity.setLocation(Locale.getDefault().getCountry());
			referralStoreEntity.setGcsUrl(gcsUrl);
			referralStoreEntity.setDmoUserId(dmoUserId);
			referralStoreEntity.setDisneyId(disneyId);
			referralStoreEntity.setAppId(appId);
		}
		return referralStoreEntity;
	}
	
	public boolean isTablet(Context context) {
		// Compares the screen-size bucket, so both large and xlarge layouts count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Needs referralStoreEntity already built; otherwise the NullPointerException is caught and
	 * logged, and no event is sent.
	 */
	public void logAnalyticsData(boolean isMainButton, DMNAnalyticsEntity eventData){
		
		try{
			
			Map<String,String> analyticsData = new HashMap<String,String>();
			if(disneyUserId != null){
				analyticsData.put("player_id", disneyUserId);
			}
			analyticsData.put("locale", referralStoreEntity.getLanguage());
			analyticsData.put("placement", "More_Disney");
			analyticsData.put("referralstore_version", "01.02.02");
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// A square screen counts as Portrait.
			String orientation = (metrics.heightPixels < metrics.widthPixels) ? "Landscape" : "Portrait";
			analyticsData.put("orientation", orientation);
			// The main-button event always has type "Tap" and the boot URL. For page events each
			// non-null field overrides or adds to the base map; type defaults to "Tap" and
			// placement to "More_Disney".
			if(isMainButton){
				analyticsData.put("creative", "Main_Button");
				analyticsData.put("url", bootUrl);
				analyticsData.put("type", "Tap");
			} else if(eventData != null){
				
				analyticsData.put("type", eventData.getType() != null ? eventData.getType() : "Tap");
				if(eventData.getCreative() != null){
					analyticsData.put("creative", eventData.getCreative());
				}
				if(eventData.getPlacement() != null){
					analyticsData.put("placement", eventData.getPlacement());
				}
				if(eventData.getOffer() != null){
					analyticsData.put("offer", eventData.getOffer());
				}
				if(eventData.getGrossRevenue() != null){
					analyticsData.put("gross_revenue", eventData.getGrossRevenue());
				}
				if(eventData.getCurrency()!=null){
					analyticsData.put("currency", eventData.getCurrency());
				}
				if(eventData.getMessage() != null){
					analyticsData.put("message", eventData.getMessage());	
				}
				if(eventData.getUrl() != null){
					analyticsData.put("url", eventData.getUrl());	
				}
				
			}
			
			logEvent("ad_action",analyticsData);
			
			logDebug("Analytics Data:" + analyticsData);
			
		}catch(IllegalStateException e){
			logError(e.getMessage());
		}catch (Exception e) {
			logError(e.getMessage());
		}
	}
	
	public void logEvent (String eventName, Map<String,String> parameters) {   
		
		try {
			DMOAnalytics analytics = DMOAnalytics.sharedAnalyticsManager();
			// A null or empty map sends the plain event with no context.
			if(parameters != null && parameters.size() != 0) {
				analytics.logAnalyticsEventWithContext(eventName, new JSONObject(parameters));
			}
			else {
				analytics.logAnalyticsEvent(eventName);
			}
		}
		catch(NoSuchMethodError error) {
			Log.e("DMOAnalytics Version", "EXCEPTION: DMOAnaltyics version should be greater than 3.1.5");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		try
		{
			if(DMOAnalytics.Version!= null){
				
				// Splits on '.' or '+' and packs the parts into one number. Example: "3.1.5" gives
				// 3*1000000 + 1*1000 + 5 = 3001005 and passes; "3.1" gives 3001000 and logs the
				// warning. A split into any other number of parts is not checked.
				String subStr[] = DMOAnalytics.Version.split("[.+]");
					if(subStr.length == 2 )
					{
						
					int versionNumber= Integer.parseInt(subStr[0]) * 1000000 + Integer.parseInt(subStr[1]) * 1000;
					if(versionNumber < 3001005)
					{
						Log.e("DMOAnalytics Version", "DMOAnaltyics version should be greater than 3.1.5");
					}
					
					} 
					if(subStr.length == 3 )
					{
					
					int versionNumber= Integer.parseInt(subStr[0]) * 1000000 + Integer.parseInt(subStr[1]) * 1000 + Integer.parseInt(subStr[2]);
					if(versionNumber < 3001005)
					{
						Log.e("DMOAnalytics Version", "DMOAnaltyics version should be greater than 3.1.5");
					}
					
					}
					
				}
		
		}catch(Exception ex){
			// A non-numeric version part lands here; returning skips all setup, so no content is
			// set.
			Log.e("DMOAnalytics Version", "EXCEPTION: DMOAnaltyics version should be greater than 3.1.5");
			return;
		}
		
		// Order matters: the entity copies the values read from the intent, and the web view must
		// exist before anything is loaded.
		initDataFromIntent();
		initalizeEntity();
		initWebView();
		if(!DMNReferralStoreUtils.checkNetworkConnection(getBaseContext())){
			loadOfflinePage();
			logDebug("No Network Available");
			
		}else{
			if(DMNReferralStoreConstants.ENABLE_GCS_JSON_CALL) {
				progressBar = ProgressDialog.show(this, null, "Loading...");
				// The user can dismiss the dialog; onPageFinished also dismisses it if it is still
				// showing.
				progressBar.setCancelable(true);  
				// Set before any load, so onPageFinished and URL interception apply to the boot
				// page.
				referralStoreWebView.setWebViewClient(new ReferralStoreWebViewClient());
				DMNReferralStoreUtils.getConfigGCSJSON(this, referralStoreEntity, new HttpCallback() {
					
					@Override
					public void onSuccess(String response) {
						// Stored before the load starts, so onPageFinished has the config to
						// inject.
						jsonString = response;
						loadUrlInWebView(bootUrl);
						logDebug("GCS:"+response);
					}
					
					@Override
					public void onFailure(String error) {
						// On failure jsonString stays null, so onPageFinished injects nothing into
						// this default store page.
						bootUrl = "http://referralstore-cdn.example/mobilenetwork/referralstore/default_store/";
						loadUrlInWebView(bootUrl);
						logError("Error in Getting GCS:"+error);
					}
				});
			}
			// Logged once per creation as the main-button tap, without waiting for the config
			// call.
			logAnalyticsData(true, null);
		}
		
		
	}

	private class ReferralStoreWebViewClient extends WebViewClient{
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			if(progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}
			
			if(DMNReferralStoreConstants.ENABLE_GCS_JSON_CALL){
				// Acts only on the page whose URL contains bootUrl, and only once config JSON has
				// arrived.
				if(url.contains(bootUrl) && jsonString != null){
					
					String[] bootArray = bootUrl.split("[/]+");
					if(bootArray.length > 0 ){
						String bootVal = bootArray[1];
						if(!jsonString.contains(bootVal)){
							// rebuild the store URL on the boot URL's host, under "storefronts"
							bootArray[bootArray.length - 1] = "storefronts";
							StringBuffer sbStr = new StringBuffer();
							int index = 0;
							for(String part : bootArray){
								if(index == 0)
								{
									sbStr.append(part + "//");
									index++;
								}
								else
								{
									sbStr.append(part + "/");
								}
							}
							try {
								JSONObject config = new JSONObject(jsonString);
								Object storeUrl = config.get("storeURL");
								String storeUrlParts[] = storeUrl.toString().split("[/]+");
								String storefront =   storeUrlParts[storeUrlParts.length - 1] + "/";
								
								config.put("storeURL", sbStr .append(storefront).toString());
								// Returns after injecting the rewritten config, so the unmodified
								// config below is not injected as well.
								referralStoreWebView.loadUrl("javascript:getGCSData("+ toScriptLiteral(config) +");");
								return;
							} catch (JSONException e) {
								logError(e.getMessage());
								return;
							}
						}
				  }
				  try {
					  referralStoreWebView.loadUrl("javascript:getGCSData("+ toScriptLiteral(new JSONObject(jsonString)) +");");
				  } catch (JSONException e) {
					  logError(e.getMessage());
				  }
				}
			}
		}

		private String toScriptLiteral(JSONObject object) {
			// The WebView percent-decodes javascript: URLs before running them, so '%' is escaped
			// to keep the JSON intact. U+2028 and U+2029 are escaped because they end a line
			// inside a JavaScript string literal.
			return object.toString()
					.replace("%", "\\u0025")
					.replace(String.valueOf((char) 0x2028), "\\u2028")
					.replace(String.valueOf((char) 0x2029), "\\u2029");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// true keeps the WebView from loading analytics and market URLs itself.
			boolean isOverridden = true;
			// Matches "dmoanalytics" anywhere in the URL, host or query included.
			if(url.contains("dmoanalytics")){
				
				Uri uri = Uri.parse(url);
				
				DMNAnalyticsEntity analyticsEntity = new DMNAnalyticsEntity();
				
				// player_id and locale are parsed, but the logged map takes those from
				// disneyUserId and the device entity.
				analyticsEntity.setPlayerId(uri.getQueryParameter("player_id"));
				analyticsEntity.setPlacement(uri.getQueryParameter("placement"));
				analyticsEntity.setCreative(uri.getQueryParameter("creative"));
				analyticsEntity.setOffer(uri.getQueryParameter("offer"));
				analyticsEntity.setType(uri.getQueryParameter("type"));
				analyticsEntity.setGrossRevenue(uri.getQueryParameter("gross_revenue"));
				analyticsEntity.setCurrency(uri.getQueryParameter("currency"));
				analyticsEntity.setLocale(uri.getQueryParameter("locale"));
				analyticsEntity.setMessage(uri.getQueryParameter("message"));
				analyticsEntity.setUrl(uri.getQueryParameter("url"));
				
				logAnalyticsData(false, analyticsEntity);
				
			} else if(url.contains("market://")){
				// Market links open in an outside app; if none can handle them, the error is only
				// logged.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					logError(e.getMessage());
				}
			} else{
				
				// Other URLs go to the default behaviour, which lets the WebView load them itself.
				isOverridden = super.shouldOverrideUrlLoading(view, url);
			}
			
			return isOverridden;
		}
	}
}
