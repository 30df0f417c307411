/*
 * A WebView configured from XML attributes. It loads either a given URL or a bundled credits page
 * and may enable JavaScript. Link taps go through a WebViewClient that opens them in an external
 * browser or in this view. Only the two-argument constructor reads these attributes; the
 * three-argument one sets none of them up.
 */
package com.norbedor.iaparentapplib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norbedor.iaparentapplib.R;

public class IAWebView extends WebView
{
	/**
	 * Read once from the layout attributes and checked on every link the WebViewClient intercepts.
	 */
	private boolean m_openLinksInBrowser;
	
    public IAWebView(Context context) 
    {
    	this(context, null);
    }

    @SuppressLint("NewApi")
	public IAWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IAWebView);
        final String url;
        boolean isCreditsPage = a.getBoolean(R.styleable.IAWebView_isCreditsPage, false);
        if (!isCreditsPage)
        {
            url = a.getString(R.styleable.IAWebView_url);
        }
        else
        {
            url = "file:///android_asset/" + getContext().getPackageName() + ".credits" + "/credits.html";
        }
        
        boolean enableJS = a.getBoolean(R.styleable.IAWebView_enableJavaScript, false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(enableJS);
        
        m_openLinksInBrowser = a.getBoolean(R.styleable.IAWebView_openExternalLinksInBrowser, false);
        
        // Every attribute value has already been copied into a local before the TypedArray is
        // recycled.
        a.recycle();
        loadUrl(url);
        
        setWebViewClient(new WebViewClient() 
        {
            @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                Log.d("IAWebView", "URL to load " + url);

                //Whether or not this link should be loaded in os default browser 
                if (m_openLinksInBrowser)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(browserIntent);
                }
                else
                {
                    view.loadUrl(url);
                }
                
                // Returning true stops the WebView's own navigation in both branches, so the URL
                // is handled only by the intent or by the explicit loadUrl.
                return true;
              }
        });
    }
    
    public IAWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
