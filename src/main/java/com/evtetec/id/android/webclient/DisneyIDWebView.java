/*
 * Runs one sign-in request at a time inside a WebView that hosts a remote landing page, and
 * reports its outcome to a host callback. onCreate loads config, sets up SSO and local storage,
 * and builds the WebView with the DIDBridge JavaScript interface. setRequest followed by
 * initRequest loads a landing URL built from config plus a page and a fragment for that request.
 * handleRequest then runs did.* scripts, or starts an external social sign-in, whose handlers call
 * back into DIDBridge. The bridge updates the DisneyIDGuest singleton and ends each flow through
 * the finishWith helpers in sendResponse. All WebView loads are funnelled through loadURL onto the
 * main thread.
 */
package com.evtetec.id.android.webclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtetec.id.android.external.DisneyIDExternal;
import com.evtetec.id.android.external.DisneyIDExternalCallback;
import com.evtetec.id.android.external.DisneyIDExternalData;
import com.evtetec.id.android.external.DisneyIDExternalFactory;
import com.evtetec.id.android.external.DisneyIDExternalUtils;
import com.evtetec.id.android.log.DisneyIDNewRelicInsightsLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all communication to and from the landing page used to perform requests. This is accomplished via the
 * {@link android.webkit.JavascriptInterface} annotation and the {@link #loadURL(String)} method.
 */
public class DisneyIDWebView {

    private static final String TAG = DisneyIDWebView.class.getSimpleName();

    /**
     * Name under which the bridge is exposed to page JavaScript; every javascript: string below
     * calls DIDBridge.<method>, so this constant and those strings must stay in step.
     */
    private static final String DID_BRIDGE = "DIDBridge";

    private DIDBridge didBridge;

    /**
     * Host callback stored by onCreate; the clients, the bridge and sendResponse call it without a
     * null check, so onCreate must run before any page loads.
     */
    private IDisneyIDWebView mCallback;

    /**
     * Social account data handed over by the external's onExternalData; getSocialData reads it
     * later and reports RESULT_ERROR when it was never set.
     */
    private DisneyIDExternalData mDisneyIDExternalData;

    /**
     * External sign-in helper for the current social request, created by the factory in onResume
     * or in the bridge's onExternalLogin; lifecycle calls reach it only while it is non-null.
     */
    private DisneyIDExternal mDisneyIDExternal;

    /**
     * Context used for config, cache and database paths, broadcasts, connectivity checks and to
     * construct the WebView itself.
     */
    private final Context mContext;

    /**
     * Created in onCreate; the bridge's read, write and delete local-data methods depend on it.
     */
    private DisneyIDLocalDataHandler mLocalDataHandler;

    /**
     * Request being served, set by setRequest or replaced by onExternalLogin; getHash, getPage,
     * initRequest, handleRequest() and onResume read it without a null check, while cancelRequest
     * and some bridge methods fall back to a fixed code when it is null.
     */
    private DisneyIDWebRequest mRequest;

    /**
     * Built in onCreate from the bare landing URL; sendResponse hands it every response before
     * anything else sees it.
     */
    private DisneyIDWebSSOManager mSSOManager;

    /**
     * Created by initWebView; loadURL and getSettings dereference it, so they must not run before
     * that.
     */
    private WebView webView;

    /**
     * Static, so one main-looper handler is shared by every instance; loadURL posts through it so
     * each WebView call happens on the UI thread even when a bridge method, which the WebView runs
     * on its own background thread, triggers it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Cleared in onCreate and on every page start, set when the page calls DIDBridge.onReady;
     * onResume skips external setup once it is true.
     */
    private boolean isReady = false;

    /**
     * Set at the end of handleRequest, cleared in onCreate and onExternalLogin; read only through
     * hasMadeRequest.
     */
    private boolean madeRequest = false;

    /**
     * Only stores the context; onCreate must be called before any other method is used.
     */
    public DisneyIDWebView(Context context) {
        mContext = context;
    }

    /**
     * Builds a javascript URL that invokes a JavaScript method named externalLogin(), then calls
     * {@link #loadURL(String)} to load it.
     *
     * @param externalData A {@link DisneyIDExternalData} object which contains data about an external sign in attempt.
     */
    private void externalLogin(DisneyIDExternalData externalData) {
        // Null data does nothing at all: no page-started notice and no script.
        if (externalData != null) {
            // The host is told a load began before the script is queued, the same notice the
            // WebViewClient gives for real page loads.
            mCallback.onPageStarted();
            // Each value goes through toJavaScriptString, giving
            // did.externalLogin('..','..','..','..') with every non-alphanumeric character
            // escaped; a null field becomes the quoted text null, not a JavaScript null.
            String javascriptUrl = String.format("javascript:did.externalLogin(%s,%s,%s,%s)",
                    toJavaScriptString(externalData.getAccountName()), toJavaScriptString(externalData.getNamespace()),
                    toJavaScriptString(externalData.getExternalId()), toJavaScriptString(externalData.getExternalToken()));
            loadURL(javascriptUrl);
        }
    }

    /**
     * Builds a single-quoted JavaScript string literal in which every character other than an ASCII letter or digit
     * is written as a unicode escape, so the value can be placed in a javascript: URL.
     */
    private static String toJavaScriptString(Object value) {
        // String.valueOf turns null into the text null, so a null input yields the literal 'null'.
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length() + 2);
        builder.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII letters and digits pass through unchanged; quotes, backslashes, spaces
            // and all non-ASCII characters are escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        builder.append('\'');
        return builder.toString();
    }

    /**
     * Builds the URL fragment for the two requests whose form is prefilled: create profile gives
     * guest=<json>, new prospect gives params=<json>. Any other code, or empty request data,
     * returns null and getPageUrl then adds no '#'.
     */
    private String getHash() {
        String hash = null;

        if (!DisneyIDUtils.isNullOrEmpty(mRequest.getRequestData())) {
            switch (mRequest.getRequestCode()) {
                case DisneyIDWebRequestCode.REQUEST_CREATE_PROFILE:
                    // The prefix is assigned before parsing, so if the data is not valid JSON the
                    // method still returns just guest= and getPageUrl appends that.
                    hash = "guest=";
                    try {
                        JSONObject jsonObject = new JSONObject(mRequest.getRequestData());
                        // A guest key selects its inner object; otherwise the whole data string is
                        // used. Example: {"guest":{"a":1}} gives guest={"a":1}, while {"a":1}
                        // gives guest={"a":1} too.
                        if (jsonObject.has("guest")) {
                            hash += jsonObject.getJSONObject("guest").toString();
                        } else {
                            hash += mRequest.getRequestData();
                        }
                    } catch (JSONException e) {
                        // Fail silently
                    }
                    break;
                case DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT:
                    // Same rule as above: on a parse failure the result is just params=.
                    hash = "params=";
                    try {
                        JSONObject jsonObject = new JSONObject(mRequest.getRequestData());
                        // A params key selects its inner object, anything else is sent whole.
                        if (jsonObject.has("params")) {
                            hash += jsonObject.getJSONObject("params").toString();
                        } else {
                            hash += mRequest.getRequestData();
                        }
                    } catch (JSONException e) {
                        // Fail silently
                    }
                    break;
                default:
                    break;
            }
        }

        return hash;
    }

    /**
     * Maps the request code to the value of the page= query parameter; any code not listed returns
     * null, and getPageUrl then omits page= entirely.
     */
    private String getPage() {
        String page = null;

        switch (mRequest.getRequestCode()) {
            case DisneyIDWebRequestCode.REQUEST_LOGIN:
                page = PAGE.LOGIN_PAGE;
                // The externals query is joined with '&', so it becomes separate query parameters
                // after page=login.
                String externals = DisneyIDExternalUtils.getSupportedExternalsQuery(mContext);
                if (!DisneyIDUtils.isNullOrEmpty(externals)) {
                    page += "&" + externals;
                }
                if (!DisneyIDUtils.isNullOrEmpty(mRequest.getRequestData())) {
                    try {
                        JSONObject jsonObject = new JSONObject(mRequest.getRequestData());
                        // Each top-level key becomes an extra parameter, for example
                        // {"a":"1","b":"2"} gives login&a=1&b=2 in the JSONObject's key order.
                        // Values are inserted as getString returns them, with no URL encoding.
                        Iterator<?> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            page += "&" + key + "=" + jsonObject.getString(key);
                        }
                    } catch (JSONException e) {
                        // Data that is not a JSON object is appended verbatim after '&', so a
                        // ready-made fragment such as x=1 is passed through as is.
                        page += "&" + mRequest.getRequestData();
                    }
                }
                break;
            case DisneyIDWebRequestCode.REQUEST_CREATE_PROFILE:
                page = PAGE.CREATE_PROFILE_PAGE;
                break;
            case DisneyIDWebRequestCode.REQUEST_LOGOUT:
                page = PAGE.LOGOUT_PAGE;
                break;
            case DisneyIDWebRequestCode.REQUEST_ONE_CLICK_CREATE:
                page = PAGE.ONE_CLICK_CREATE_PAGE;
                // One-click create gets the same externals query as login but ignores the request
                // data.
                String oneClickCreateExternal = DisneyIDExternalUtils.getSupportedExternalsQuery(mContext);
                if (!DisneyIDUtils.isNullOrEmpty(oneClickCreateExternal)) {
                    page += "&" + oneClickCreateExternal;
                }
                break;
            case DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT:
                page = PAGE.NEW_PROSPECT_PAGE;
                break;
            case DisneyIDWebRequestCode.REQUEST_FORGOT_USERNAME:
                page = PAGE.FORGOT_USERNAME_PAGE;
                break;
            case DisneyIDWebRequestCode.REQUEST_FORGOT_PASSWORD:
                page = PAGE.FORGOT_PASSWORD_PAGE;
                break;
            case DisneyIDWebRequestCode.REQUEST_UPDATE_DISPLAYNAME:
                page = PAGE.UPDATE_DISPLAYNAME_PAGE;
                break;
            case DisneyIDWebRequestCode.REQUEST_UPDATE_PROFILE:
                page = PAGE.UPDATE_PROFILE_PAGE;
                break;
            default:
                break;
        }

        return page;
    }

    /**
     * Requires initWebView to have created webView first.
     */
    private WebSettings getSettings() {
        return webView.getSettings();
    }

    /**
     * Registers a callback on the current external, then asks it for account data; the answer
     * arrives through that callback, which cancels, fails, or stores the data and runs the
     * matching script. mDisneyIDExternal must already have been created by onResume or
     * onExternalLogin.
     */
    private void initExternalLogin() {
        Log.d(TAG, "initExternalLogin()");
        mCallback.onPageStarted();
        // The callback is set before getExternalData so that a result delivered during that call
        // still has somewhere to go.
        mDisneyIDExternal.setCallback(new DisneyIDExternalCallback() {
            @Override
            public void onCancel() {
                cancelRequest();
            }

            @Override
            public void onError(DisneyIDWebRequestError error) {
                // The external's own error code becomes the response code, so the host sees that
                // specific failure rather than a generic one.
                finishWithResult(new DisneyIDWebResponse(error.getErrorCode(), mRequest, error));
            }

            @Override
            public void onExternalData(DisneyIDExternalData data) {
                // Stored first because getSocialData, which the page may call later, reads this
                // field.
                setDisneyIDExternalData(data);
                // Dispatch uses the current request code: login codes run did.externalLogin,
                // unlink codes run did.unlinkSocial, and any other code only stores the data.
                switch (mRequest.getRequestCode()) {
                    case DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN:
                    case DisneyIDWebRequestCode.REQUEST_GOOGLE_LOGIN:
                        externalLogin(data);
                        break;
                    case DisneyIDWebRequestCode.REQUEST_UNLINK_FACEBOOK:
                    case DisneyIDWebRequestCode.REQUEST_UNLINK_GOOGLE:
                        unlinkSocial(data);
                        break;
                    default:
                        break;
                }
            }
        });
        mDisneyIDExternal.getExternalData();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void setWebViewSettings() {
        try {
            WebSettings webSettings = getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);

            webSettings.setDomStorageEnabled(true);
            /** Enable database storage for the WebView */
            webSettings.setDatabaseEnabled(true);

            /** Enable application cache for the WebView */
            webSettings.setAppCacheEnabled(true);
            // App cache lives in the cache manager's base directory; its size cap is applied only
            // below API 18.
            webSettings.setAppCachePath(DisneyIDWebCacheManager.getCacheBaseDir(mContext));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setAppCacheMaxSize(DisneyIDWebCacheManager.CACHE_MAX_SIZE);
            }

            // Required for the WebView to store any local SQLite data.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Builds <app data dir>/databases/ from the parent of getFilesDir() and applies it
                // only below API 19.
                String databasePath = mContext.getApplicationContext().getFilesDir().getParentFile().getPath()
                        + "/databases/";
                webSettings.setDatabasePath(databasePath);
            }

            // Turn on caching.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // With both flags on, window.open from the page reaches
            // DisneyIDWebChromeClient.onCreateWindow, which passes it to the host callback.
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            /** Disable the built-in zoom controls. Use internal landing page controls. */
            webSettings.setBuiltInZoomControls(false);
            /** Disable password caching on the WebView for Android 4.3 and below. */
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setSavePassword(false);
            }
            // Form data saving is turned off on every API level, unlike the password flag above,
            // which is only touched up to API 18.
            webSettings.setSaveFormData(false);

            /** Enable debugging in KitKat if we are in debug mode */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging needs API 19 and the config debug flag; the switch is static,
                // so it affects every WebView in the process.
                if(DisneyIDWebConfig.getDebug()) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        } catch (Throwable t) {
            // Settings failures are ignored.
        }
    }

    /**
     * Runs did.unlinkSocial with success and error handlers that call
     * DIDBridge.onUnlinkSocialSuccess or onUnlinkSocialFailure with the result passed through
     * JSON.stringify. Null data does nothing.
     */
    private void unlinkSocial(DisneyIDExternalData externalData) {
        if (externalData != null) {
            mCallback.onPageStarted();
            String javascriptUrl = String
                    .format("javascript:did.unlinkSocial(%s,%s,%s,%s,{\"success\":function(data){DIDBridge.onUnlinkSocialSuccess(JSON.stringify(data));},\"error\":function(data){DIDBridge.onUnlinkSocialFailure(JSON.stringify(data));}});",
                            DisneyIDGuest.getInstance().hasGuest() ? DisneyIDGuest.getInstance().getGuestJSON().toString()
                                    : toJavaScriptString(externalData.getEmail()), toJavaScriptString(externalData.getNamespace()),
                            toJavaScriptString(externalData.getExternalId()), toJavaScriptString(externalData.getExternalToken()));
            loadURL(javascriptUrl);
        }
    }

    /**
     * Reports RESULT_CANCELED for the current request, or under REQUEST_IS_LOGGED_IN when none is
     * set. Used by the external's onCancel, a canceled Facebook activity result and the page's
     * onClose.
     */
    public void cancelRequest() {
        finishWithResult(mRequest != null ? mRequest.getRequestCode() : DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN, DisneyIDWebResponseCode.RESULT_CANCELED);
    }

    /**
     * Wraps the bare code in a new request and delegates to the request overload below.
     */
    public void finishWithErrorResult(int requestCode, int error) {
        finishWithErrorResult(new DisneyIDWebRequest(requestCode), error);
    }

    /**
     * The error value is both the response code and, together with the request code and context,
     * the content of the attached error object.
     */
    public void finishWithErrorResult(DisneyIDWebRequest request, int error) {
        finishWithResult(new DisneyIDWebResponse(error, request, new DisneyIDWebRequestError(request.getRequestCode(), error, mContext)));
    }

    /**
     * A ready-made error response takes the same path as any result.
     */
    public void finishWithErrorResult(DisneyIDWebResponse response) {
        finishWithResult(response);
    }

    /**
     * Calls sendResponse directly instead of going through finishWithResult; the outcome is the
     * same because finishWithResult only forwards to it.
     */
    public void finishWithNetworkErrorResult(int requestCode) {
        sendResponse(new DisneyIDWebResponse(DisneyIDWebErrorCode.RESULT_NETWORK_ERROR, new DisneyIDWebRequest(
                requestCode), new DisneyIDWebRequestError(requestCode, DisneyIDWebErrorCode.RESULT_NETWORK_ERROR, mContext)));
    }

    /**
     * Response with no error object; the code alone carries success, logout or cancel.
     */
    public void finishWithResult(int requestCode, int result) {
        finishWithResult(new DisneyIDWebResponse(result, requestCode));
    }

    public void finishWithResult(DisneyIDWebRequest request, int result) {
        finishWithResult(new DisneyIDWebResponse(result, request));
    }

    /**
     * Every finish helper ends here, so sendResponse is the single exit point for results.
     */
    public void finishWithResult(DisneyIDWebResponse response) {
        sendResponse(response);
    }

    /**
     * @return the instance of the {@link DIDBridge} class.
     */
    DIDBridge getDIDBridge() {
        return didBridge;
    }

    /**
     * Bare landing URL with no page or fragment; onCreate hands this to the SSO manager.
     */
    public String getPageUrl() {
        return getPageUrl(null, null);
    }

    /**
     * Assembles the landing URL from config: a host chosen by environment, the landing version
     * path, fixed client parameters, optional overrides and preferences, then page and fragment.
     * Example: an environment named qa (neither dev nor prod) puts qa. in front of the
     * registration host, prod adds no prefix, and dev switches to a separate host.
     */
    public String getPageUrl(String page, String hash) {
        // Config is validated before any getter is read, which depends on loadConfig having run,
        // as onCreate does first.
        DisneyIDWebConfig.validateConfigs();

        StringBuilder pageUrlBuilder = new StringBuilder();
        pageUrlBuilder.append("https://");
        if (DisneyIDWebConfig.ENV_DEV.equals(DisneyIDWebConfig.getLightboxEnv())) {
            /** If lightbox env is DEV, use the dev2did host */
            pageUrlBuilder.append("dev2did.cloud.go.com/mobile/");
        } else {
            /** For all other environments, prefix the environment unless it is prod */
            pageUrlBuilder.append(DisneyIDWebConfig.ENV_PROD.equals(DisneyIDWebConfig.getLightboxEnv()) ? "" : DisneyIDWebConfig.getLightboxEnv() + ".");
            pageUrlBuilder.append("registerdisney.go.com/mobile/");
        }
        pageUrlBuilder.append(DisneyIDWebConfig.getLandingVersion());
        pageUrlBuilder.append("/?client=android");
        pageUrlBuilder.append("&client_id=").append(DisneyIDWebConfig.getClientId());
        pageUrlBuilder.append("&env=").append(DisneyIDWebConfig.getCoreServicesEnv());
        pageUrlBuilder.append("&version=").append(DisneyIDWebUtils.getVersion());
        pageUrlBuilder.append("&lsOverride=true");
        // CSS override is not required by the landing page, but if provided then pass it back
        if (!DisneyIDUtils.isNullOrEmpty(DisneyIDWebConfig.getCssOverride())) {
            pageUrlBuilder.append("&css-override=").append(DisneyIDWebConfig.getCssOverride());
        }
        // Language preference is not required by the landing page, but if provided then pass it back
        if (!DisneyIDUtils.isNullOrEmpty(DisneyIDWebConfig.getLanguagePreference())) {
            pageUrlBuilder.append("&langPref=").append(DisneyIDWebConfig.getLanguagePreference());
        }
        // Country preference is not required by the landing page, but if provided then pass it back
        if (!DisneyIDUtils.isNullOrEmpty(DisneyIDWebConfig.getCountryPreference())) {
            pageUrlBuilder.append("&countryPref=").append(DisneyIDWebConfig.getCountryPreference());
        }
        // Debug is only passed when enabled
        if (DisneyIDWebConfig.getDebug()) {
            pageUrlBuilder.append("&debug=").append(DisneyIDWebConfig.getDebug().toString());
        }
        // Force mobile view is only passed when enabled
        if (DisneyIDWebConfig.getForceMobileView()) {
            pageUrlBuilder.append("&forceMobileView=").append(DisneyIDWebConfig.getForceMobileView().toString());
        }
        // page may itself contain '&' pieces, such as forgot-username-password&prop=password,
        // which become separate query parameters.
        if (!DisneyIDUtils.isNullOrEmpty(page)) {
            pageUrlBuilder.append("&page=").append(page);
        }
        // The fragment is appended last and unencoded, so the JSON built by getHash appears after
        // '#' exactly as produced.
        if (!DisneyIDUtils.isNullOrEmpty(hash)) {
            pageUrlBuilder.append("#").append(hash);
        }

        return pageUrlBuilder.toString();
    }

    public DisneyIDWebRequest getRequest() {
        return mRequest;
    }

    /**
     * @return the instance of the {@link android.webkit.WebView} hosted by this class.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * @see #handleRequest(DisneyIDWebRequest)
     */
    public void handleRequest() {
        // Uses the stored request, so setRequest or onExternalLogin must have set it.
        handleRequest(mRequest);
    }

    /**
     * Call the appropriate JavaScript method based on the request code.
     *
     * @param request The initial request.
     */
    public void handleRequest(DisneyIDWebRequest request) {
        // Page-based codes do nothing here because initRequest already loaded the matching page=
        // URL; the other codes run a did.* function whose success and error handlers call the
        // DIDBridge method named in the string, and that method sends the response.
        switch (request.getRequestCode()) {
            case DisneyIDWebRequestCode.REQUEST_LOGIN:
            case DisneyIDWebRequestCode.REQUEST_CREATE_PROFILE:
            case DisneyIDWebRequestCode.REQUEST_ONE_CLICK_CREATE:
            case DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT:
            case DisneyIDWebRequestCode.REQUEST_FORGOT_USERNAME:
            case DisneyIDWebRequestCode.REQUEST_FORGOT_PASSWORD:
            case DisneyIDWebRequestCode.REQUEST_UPDATE_DISPLAYNAME:
            case DisneyIDWebRequestCode.REQUEST_UPDATE_PROFILE:
                break;
            case DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN:
                // The page answers with a boolean to isLoggedInResult, which may go on to start a
                // silent login.
                loadURL("javascript:did.isLoggedIn(function(isLoggedIn){DIDBridge.isLoggedInResult(isLoggedIn)})");
                break;
            case DisneyIDWebRequestCode.REQUEST_LOGOUT:
                loadURL("javascript:did.logout()");
                break;
            case DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN:
            case DisneyIDWebRequestCode.REQUEST_GOOGLE_LOGIN:
            case DisneyIDWebRequestCode.REQUEST_UNLINK_FACEBOOK:
            case DisneyIDWebRequestCode.REQUEST_UNLINK_GOOGLE:
                // All four social codes share initExternalLogin; the external's callback later
                // picks login or unlink by request code.
                initExternalLogin();
                break;
            case DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN:
                loadURL("javascript:did.silentLogin({\"success\":function(guest){DIDBridge.onSilentLoginSuccess(JSON.stringify(guest));},\"error\":function(error){DIDBridge.onSilentLoginFailure(error);}});");
                break;
            case DisneyIDWebRequestCode.REQUEST_GET_GUEST:
                loadURL("javascript:did.getGuest({\"success\":function(guest){DIDBridge.onGetGuestSuccess(JSON.stringify(guest));},\"error\":function(error){DIDBridge.onGetGuestFailure(error);}});");
                break;
            case DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN:
                loadURL("javascript:did.validateToken({\"success\":function(guest){DIDBridge.onValidateTokenSuccess(JSON.stringify(guest));},\"error\":function(error){DIDBridge.onValidateTokenFailure(error);}});");
                break;
            case DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN:
                loadURL("javascript:did.forceTokenRefresh({\"success\":function(guest){DIDBridge.onRefreshTokenSuccess(JSON.stringify(guest));},\"error\":function(error){DIDBridge.onRefreshTokenFailure(error);}});");
                break;
            // Same forceTokenRefresh call as above, but routed to the Internal bridge methods so
            // the response carries REQUEST_REFRESH_TOKEN_INTERNAL.
            case DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL:
                loadURL("javascript:did.forceTokenRefresh({\"success\":function(guest){DIDBridge.onRefreshTokenInternalSuccess(JSON.stringify(guest));},\"error\":function(error){DIDBridge.onRefreshTokenInternalFailure(error);}});");
                break;
            default:
                Log.e(TAG, "Invalid request");
                break;
        }
        // Set even for an unknown code that only logged an error.
        madeRequest = true;
    }

    /**
     * @return - {@code true} if this instance has made a web request.
     */
    public boolean hasMadeRequest() {
        return madeRequest;
    }

    /**
     * Builds the landing page URL for the current request, then calls {@link #loadURL(String)} to load it.
     */
    public void initRequest() {
        // getPage and getHash both read mRequest, so setRequest must come first. Example: a
        // forgot-password request with no data adds page=forgot-username-password&prop=password
        // and no fragment.
        String pageUrl = getPageUrl(getPage(), getHash());
        Log.d(TAG, pageUrl);
        loadURL(pageUrl);
    }

    /**
     * Creates the WebView and attaches its WebClients and the JavaScript bridge.
     */
    @SuppressLint({"NewApi", "AddJavascriptInterface"})
    public void initWebView() {
        // Clients are attached before any load so the first page-start event already reaches
        // mCallback.
        webView = new WebView(mContext);
        webView.setWebViewClient(mWebViewClient);
        didBridge = new DIDBridge();
        // Exposes the bridge to page JavaScript under DID_BRIDGE; on API 17 and later only methods
        // marked @JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(didBridge, DID_BRIDGE);
        webView.setWebChromeClient(new DisneyIDWebChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        // A transparent background lets the host's own view show behind the page until it paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // Above API 11 the WebView is drawn in a software layer instead of a hardware one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Loads the given URL in the {@link android.webkit.WebView} on the main thread. Use this method to perform
     * {@link android.webkit.WebView#loadUrl} calls from Java or Javascript.
     *
     * @param urlString - The javascript url used to call JavaScript methods.
     */
    public void loadURL(final String urlString) {
        // Posting defers the load even when already on the main thread, so this returns before
        // loading starts and loads run in call order; webView must be non-null when the task runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // JavaScript calls may carry tokens, so only their scheme is logged.
                boolean isJavascript = urlString != null && urlString.startsWith("javascript:");
                Log.d(TAG, "loadURL(): " + (isJavascript ? "javascript:..." : urlString));
                webView.loadUrl(urlString);
            }
        });

    }

    /**
     * Branches on the stored request, not on the requestCode argument, so mRequest must be set;
     * the argument only matters for the Google check.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
        switch (mRequest.getRequestCode()) {
            case DisneyIDWebRequestCode.REQUEST_FACEBOOK_LOGIN:
            case DisneyIDWebRequestCode.REQUEST_UNLINK_FACEBOOK:
                if (mDisneyIDExternal != null) {
                    mDisneyIDExternal.onActivityResult(requestCode, resultCode, data);
                }
                // Facebook results always reach the external first; a canceled activity then also
                // ends the request with RESULT_CANCELED.
                if (resultCode == Activity.RESULT_CANCELED) {
                    cancelRequest();
                }
                break;
            case DisneyIDWebRequestCode.REQUEST_GOOGLE_LOGIN:
            case DisneyIDWebRequestCode.REQUEST_UNLINK_GOOGLE:
                // Only a successful result for request code 9000 is handed to the external.
                if (requestCode == DisneyIDWebRequestCode.REQUEST_CODE_RESOLVE_ERR && resultCode == Activity.RESULT_OK) {
                    if (mDisneyIDExternal != null) {
                        mDisneyIDExternal.onActivityResult(requestCode, resultCode, data);
                    }
                } else {
                    // Any other Google result ends the request with the activity result code as
                    // the response code, so a canceled activity reports Activity.RESULT_CANCELED,
                    // which is 0.
                    finishWithResult(mRequest, resultCode);
                }
                break;
            default:
                // Non-social requests end with the activity result code as their response code.
                finishWithResult(mRequest, resultCode);
                break;
        }
    }

    /**
     * Loads the configuration, sets up SSO and local data handling, then creates and configures the WebView.
     */
    public void onCreate(IDisneyIDWebView callback) {

        /** Load config data */
        DisneyIDWebConfig.loadConfig(mContext);

        // The callback is stored before the WebView exists because its clients call it from the
        // first page event.
        mCallback = callback;

        // Both flags are reset so a reused instance starts as a fresh page with no request made.
        isReady = false;
        madeRequest = false;

        DisneyIDWebCacheManager.setCache(mContext.getApplicationContext());
        // getPageUrl here relies on loadConfig above; the SSO manager receives the bare URL
        // without page or fragment.
        mSSOManager = new DisneyIDWebSSOManager(mContext, getPageUrl());
        mSSOManager.setSSO();

        mLocalDataHandler = new DisneyIDLocalDataHandler(mContext);

        // initWebView must run before setWebViewSettings, which reads the settings of the WebView
        // it creates.
        initWebView();
        setWebViewSettings();
    }

    /**
     * onDestroy, onPause, onSaveInstanceState, onStart and onStop only forward to the external
     * when one exists.
     */
    public void onDestroy() {
        if (mDisneyIDExternal != null) {
            mDisneyIDExternal.onDestroy();
        }
    }

    public void onPause() {
        if (mDisneyIDExternal != null) {
            mDisneyIDExternal.onPause();
        }
    }

    public void onResume() {
        // Nothing to do once the page is ready.
        if (!isReady()) {
            // For a social code a new external is created on every resume until the page is ready,
            // replacing any earlier one; when the factory returns null the request ends with
            // RESULT_ERROR.
            if (DisneyIDExternalFactory.isExternal(mRequest.getRequestCode())) {
                mDisneyIDExternal = DisneyIDExternalFactory.instance().createExternal(mRequest.getRequestCode());

                if (mDisneyIDExternal == null) {
                    finishWithErrorResult(mRequest.getRequestCode(), DisneyIDWebErrorCode.RESULT_ERROR);
                } else {
                    mDisneyIDExternal.setContext(mContext);
                    // onResume is forwarded only when check() passes; when it fails nothing more
                    // happens here.
                    if (mDisneyIDExternal.check()) {
                        mDisneyIDExternal.onResume();
                    }
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mDisneyIDExternal != null) {
            mDisneyIDExternal.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        if (mDisneyIDExternal != null) {
            mDisneyIDExternal.onStart();
        }
    }

    public void onStop() {
        if (mDisneyIDExternal != null) {
            mDisneyIDExternal.onStop();
        }
    }

    /**
     * Same outcome as finishWithErrorResult(int, int), but builds the response and calls
     * sendResponse directly.
     */
    public void sendErrorResponse(int requestCode, int responseCode) {
        sendResponse(new DisneyIDWebResponse(responseCode, new DisneyIDWebRequest(requestCode),
                new DisneyIDWebRequestError(requestCode, responseCode, mContext)));
    }

    /**
     * Sends a broadcast intent that includes the result of the request, then calls {@link IDisneyIDWebView#onResponse
     * (DisneyIDWebResponse)}.
     */
    void sendResponse(DisneyIDWebResponse response) {
        // Needs onCreate to have run, since mSSOManager and mCallback are used without checks.
        Log.d(TAG, response.toString());
        // The SSO manager sees every response, internal ones included, before any listener.
        mSSOManager.handleResponse(response);
        // Codes that DisneyIDWebUtils.isInternalRequest accepts skip the local broadcast and the
        // session; others broadcast the request and response codes as extras and go to the session
        // singleton too.
        if (!DisneyIDWebUtils.isInternalRequest(response.getRequest().getRequestCode())) {
            Intent intent = new Intent(DisneyIDWeb.RESULT_INTENT_ACTION);
            intent.putExtra(DisneyIDWeb.REQUEST_EXTRA, response.getRequest().getRequestCode());
            intent.putExtra(DisneyIDWeb.RESULT_EXTRA, response.getResponseCode());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            DisneyIDWebSession.getInstance().sendResponse(response);
        }
        // The host gets every response last, on whichever thread called sendResponse; from a
        // bridge method that is the WebView's JavaScript thread, not the main thread.
        mCallback.onResponse(response);
    }

    void setDisneyIDExternalData(DisneyIDExternalData mDisneyIDExternalData) {
        this.mDisneyIDExternalData = mDisneyIDExternalData;
    }

    /**
     * Must be called before initRequest, handleRequest() or onResume, which read the request
     * without null checks.
     */
    public void setRequest(DisneyIDWebRequest mRequest) {
        this.mRequest = mRequest;
    }

    /**
     * Special WebClient that handles JavaScript Alerts, Console Messaging, Window creation, dismissal, and progress.
     */
    final class DisneyIDWebChromeClient extends WebChromeClient {

        private static final String TAG = "DisneyIDWebChromeClient";

        /**
         * Used internally to capture all JavaScript alerts and prevent them from showing up.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true claims the alert as handled, so no dialog is shown; the JsResult is
            // left untouched.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d(TAG, "onCloseWindow()");
            // Forwarded straight to the host; this class keeps no state about the closed window.
            mCallback.onCloseWindow();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                Log.d(TAG, consoleMessage.messageLevel().name() + ": " + consoleMessage.message() + " -- "
                        + "From line "
                        + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            }
            // Returning true tells the WebView the message was handled here.
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d(TAG, "onCreateWindow()");
            // The host's boolean is discarded and true is always returned, which under the WebView
            // contract means the host must create the window and send resultMsg itself.
            mCallback.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is passed on unchanged.
            mCallback.onProgressChanged(newProgress);
        }
    }

    /**
     * This WebViewClient overrides the default workflow that occurs when requesting pages from a web view so we can
     * handle non-http requests.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {

        private static final String TAG = "WebViewClient";

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished() " + url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted() " + url);
            // Every page start clears isReady, so after any navigation or reload onResume treats
            // the page as not ready until DIDBridge.onReady fires again.
            isReady = false;
            mCallback.onPageStarted();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "onReceivedError(): " + description + " failingUrl: " + failingUrl);
            // The WebView's error code becomes the response code and the description is kept in
            // the error object, attributed to the current request.
            finishWithErrorResult(new DisneyIDWebResponse(errorCode, mRequest, new DisneyIDWebRequestError(
                    mRequest.getRequestCode(), errorCode, description)));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (error != null) {
                Log.d(TAG, "onReceivedSslError(): " + error.toString());
            }
            // Never load a page whose certificate failed validation.
            if (handler != null) {
                // Cancelling stops the load; no response is sent from here, so the request stays
                // open until another path finishes it.
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading() " + url);
            // Returning true stops the WebView from loading the URL itself; that choice is left
            // entirely to DisneyIDWebUtils.externalRequest.
            return DisneyIDWebUtils.externalRequest(mContext, url);
        }
    };

    /**
     * Instances of this class handle all communication to and from the landing page used to perform requests. This
     * is accomplished via the {@link android.webkit.JavascriptInterface} annotation and the
     * {@link #loadURL(String)} method.
     */
    final class DIDBridge {

        private static final String TAG = "DIDBridge";

        /**
         * Calls deleteLocalData() and optionally passes back the result to the JavaScript callback.
         *
         * @param data - The JSON string used to call {@link com.evtetec.id.android.webclient.DisneyIDLocalData}.
         */
        @JavascriptInterface
        public void deleteLocalData(String data) {
            DisneyIDLocalData localData;
            try {
                // A parse failure only logs and returns, so the page's callback, if any, is never
                // called.
                localData = new DisneyIDLocalData(data);
            } catch (DisneyIDLocalData.LocalDataException e) {
                // The format was not as expected, log it and give up.
                Log.d(TAG, e.getLocalizedMessage());
                return;
            }
            // The handler's Boolean result becomes the callback argument, true or false.
            Boolean response = mLocalDataHandler.deleteLocalData(localData);
            if (localData.hasCallback()) {
                // Example: a callback id of 7 produces DisneyID.cache['7'](true); the id is
                // escaped by toJavaScriptString, the Boolean is not.
                loadURL("javascript:DisneyID.cache[" + toJavaScriptString(localData.getCallback()) + "](" + response.toString() + ")");
            }
        }

        @JavascriptInterface
        public void getSocialData() {
            Log.d(TAG, "getSocialData() called.");
            if (mDisneyIDExternalData != null) {
                // The profile JSON is inserted raw as an object literal, while namespace, id and
                // token are escaped strings.
                String javascriptUrl =
                        String.format("javascript:did.createSocialProfile(%s,%s,%s,%s)",
                                mDisneyIDExternalData.getProfileJSON(), toJavaScriptString(mDisneyIDExternalData.getNamespace()),
                                toJavaScriptString(mDisneyIDExternalData.getExternalId()),
                                toJavaScriptString(mDisneyIDExternalData.getExternalToken()));
                loadURL(javascriptUrl);
            } else {
                Log.e(TAG, "External data was null");
                // Null external data means no external has delivered data yet; the current request
                // ends with RESULT_ERROR.
                finishWithErrorResult(mRequest.getRequestCode(), DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void initConfig(String data) {
            Log.d(TAG, "initConfig() called.");
            try {
                JSONObject configJSON = new JSONObject(data);
                // getString throws when the key is missing, so the insights logger starts only
                // when the page supplies newRelicInsightsURL, paired with the configured client
                // id.
                String newRelicURL = configJSON.getString("newRelicInsightsURL");
                DisneyIDNewRelicInsightsLogger.getInstance(mContext).start(newRelicURL, DisneyIDWebConfig.getClientId());
            } catch (JSONException e) {
                Log.e(TAG, "JSONError while parsing initConfig data", e);
            }
        }

        @JavascriptInterface
        public void isLoggedInResult(boolean isLoggedIn) {
            Log.d(TAG, "isLoggedInResult() called. " + isLoggedIn);
            // Because onSilentLoginSuccess and onSilentLoginFailure hard-code their request code,
            // a check that falls through to silent login finishes under REQUEST_SILENT_LOGIN, not
            // REQUEST_IS_LOGGED_IN.
            if (isLoggedIn) {
                // If we have a profile, we are logged in and successful
                if (DisneyIDGuest.getInstance().hasProfile()) {
                    finishWithResult(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN, DisneyIDWebResponseCode.RESULT_LOGGED_IN);
                } else {
                    // Otherwise we have to do a silent login to fetch the guest.
                    loadURL("javascript:did.silentLogin({\"success\":function(guest){DIDBridge.onSilentLoginSuccess(JSON.stringify(guest));},\"error\":function(error){DIDBridge.onSilentLoginFailure(error);}});");
                }
            } else {
                // A logged-out answer leaves the stored guest untouched.
                finishWithResult(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
            }
        }

        @JavascriptInterface
        public void onClose() {
            Log.d(TAG, "onClose() called.");
            // The page closing counts as a cancel of the current request.
            cancelRequest();
        }

        @JavascriptInterface
        public void onCreate(String guest) {
            Log.d(TAG, "onCreate() called.");
            try {
                // Only stores the new guest; no response is sent and a bad guest string is
                // ignored, so the request stays open.
                DisneyIDGuest.getInstance().update(guest);
            } catch (DisneyIDGuest.GuestException e) {

            }
        }

        @JavascriptInterface
        public void onDispatch(String data) {
            Log.d(TAG, "onDispatch() called.");
            try {
                JSONObject logInfo = new JSONObject(data);
                // Each dispatch event is passed as parsed JSON to the insights logger; malformed
                // data is logged and dropped.
                DisneyIDNewRelicInsightsLogger.getInstance(mContext).logDispatchEvent(logInfo);
            } catch (JSONException e) {
                Log.e(TAG, "JSONError while parsing onDispatch data", e);
            }
        }

        @JavascriptInterface
        public void onError(String message) {
            // If the message is available, log it.
            if (!DisneyIDUtils.isNullOrEmpty(message)) {
                Log.e(TAG, message);
            }
            // If we have made a request, then call finishWithResult for this request, otherwise just call finishWithResult.
            if (mRequest != null) {
                // With a request set, the response carries only a RESULT_ERROR code; without one,
                // finishWithErrorResult also attaches an error object under REQUEST_IS_LOGGED_IN.
                finishWithResult(mRequest, DisneyIDWebErrorCode.RESULT_ERROR);
            } else {
                finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_IS_LOGGED_IN, DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onExternalLogin(String request) {
            // Null or empty input is ignored entirely.
            if (!DisneyIDUtils.isNullOrEmpty(request)) {
                Log.d(TAG, "onExternalLogin('" + request + "') called.");
                // The page's request name is mapped to a code and replaces the current request, so
                // later responses carry the social code.
                mRequest = new DisneyIDWebRequest(DisneyIDExternalUtils.getRequestCode(request));
                madeRequest = false; //reset this so we call handleRequest after mDisneyIDExternal is set

                mDisneyIDExternal = DisneyIDExternalFactory.instance().createExternal(mRequest.getRequestCode());

                if (mDisneyIDExternal != null) {
                    mDisneyIDExternal.setContext(mContext);
                    // handleRequest runs only when check() passes and leads to initExternalLogin
                    // for the social codes; when check() fails no response is sent here.
                    if (mDisneyIDExternal.check()) {
                        handleRequest();
                    }
                } else {
                    finishWithErrorResult(mRequest.getRequestCode(), DisneyIDWebErrorCode.RESULT_ERROR);
                }
            }
        }

        @JavascriptInterface
        public void onGetGuestFailure(String data) {
            Log.d(TAG, "onGetGuestFailure() called.");
            // The failure payload is ignored; connectivity alone decides between a logged-out
            // result and a network error. The refresh, internal refresh, silent login and validate
            // failure handlers below follow the same rule.
            if (DisneyIDWebUtils.isConnected(mContext)) {
                finishWithResult(DisneyIDWebRequestCode.REQUEST_GET_GUEST, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
            } else {
                finishWithNetworkErrorResult(DisneyIDWebRequestCode.REQUEST_GET_GUEST);
            }
        }

        @JavascriptInterface
        public void onGetGuestSuccess(String guest) {
            Log.d(TAG, "onGetGuestSuccess() called.");
            try {
                // update throws GuestException for a guest it rejects, and the response is then an
                // error instead of logged-in.
                DisneyIDGuest.getInstance().update(guest);
                finishWithResult(DisneyIDWebRequestCode.REQUEST_GET_GUEST, DisneyIDWebResponseCode.RESULT_LOGGED_IN);
            } catch (DisneyIDGuest.GuestException e) {
                finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_GET_GUEST, DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onLogin(String guest) {
            Log.d(TAG, "onLogin() called.");
            try {
                DisneyIDGuest.getInstance().update(guest);
                // Reports under whatever request is current, for example a social login code after
                // onExternalLogin.
                finishWithResult(mRequest.getRequestCode(), DisneyIDWebResponseCode.RESULT_LOGGED_IN);
            } catch (DisneyIDGuest.GuestException e) {
                finishWithErrorResult(mRequest.getRequestCode(), DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onLogout(String guest) {
            Log.d(TAG, "onLogout() called.");
            try {
                DisneyIDGuest.getInstance().update(guest);
            } catch (DisneyIDGuest.GuestException e) {
                // A guest string that cannot be applied clears the stored guest, so either way the
                // result below is logged out.
                DisneyIDGuest.getInstance().clear();
            }
            finishWithResult(DisneyIDWebRequestCode.REQUEST_LOGOUT, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
        }

        @JavascriptInterface
        public void onNewProspect(String guest) {
            Log.d(TAG, "onNewProspect() called.");
            try {
                DisneyIDGuest.getInstance().update(guest);
                // Falls back to REQUEST_NEW_PROSPECT only when no request is set; the error branch
                // uses finishWithResult, so no error object is attached.
                if (mRequest != null) {
                    finishWithResult(mRequest, DisneyIDWebResponseCode.RESULT_PROFILE_OK);
                } else {
                    finishWithResult(DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT, DisneyIDWebResponseCode.RESULT_PROFILE_OK);
                }
            } catch (DisneyIDGuest.GuestException e) {
                if (mRequest != null) {
                    finishWithResult(mRequest, DisneyIDWebErrorCode.RESULT_ERROR);
                } else {
                    finishWithResult(DisneyIDWebRequestCode.REQUEST_NEW_PROSPECT, DisneyIDWebErrorCode.RESULT_ERROR);
                }
            }
        }

        @JavascriptInterface
        public void onReady() {
            Log.d(TAG, "onReady() called.");
            // Set before notifying the host so isReady() already returns true inside its onReady.
            isReady = true;
            mCallback.onReady();
        }

        @JavascriptInterface
        public void onRefreshTokenFailure(String data) {
            Log.d(TAG, "onRefreshTokenFailure() called.");
            if (DisneyIDWebUtils.isConnected(mContext)) {
                finishWithResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
            } else {
                finishWithNetworkErrorResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN);
            }
        }

        @JavascriptInterface
        public void onRefreshTokenInternalFailure(String data) {
            Log.d(TAG, "onRefreshTokenInternalFailure() called.");
            if (DisneyIDWebUtils.isConnected(mContext)) {
                finishWithResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
            } else {
                finishWithNetworkErrorResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL);
            }
        }

        @JavascriptInterface
        public void onRefreshTokenInternalSuccess(String guest) {
            Log.d(TAG, "onRefreshTokenInternalSuccess() called.");
            // validGuestJSON screens the string before parsing; a string it rejects ends with
            // RESULT_ERROR.
            if (DisneyIDGuest.validGuestJSON(guest)) {
                try {
                    JSONObject guestJSONUpdate = new JSONObject(guest);

                    // With a stored guest only its token field is replaced by the refreshed one
                    // and the merged object is saved; otherwise the whole response becomes the
                    // guest. get throws JSONException when the response lacks token, which also
                    // ends in RESULT_ERROR.
                    if (DisneyIDGuest.getInstance().hasGuest()) {
                        JSONObject guestJSON = DisneyIDGuest.getInstance().getGuestJSON();
                        guestJSON.put("token", guestJSONUpdate.get("token"));
                        guestJSONUpdate = guestJSON;
                    }

                    DisneyIDGuest.getInstance().update(guestJSONUpdate);
                    finishWithResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL, DisneyIDWebResponseCode.RESULT_LOGGED_IN);
                }
                catch (DisneyIDGuest.GuestException | JSONException e) {
                    finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL, DisneyIDWebErrorCode.RESULT_ERROR);
                }
            } else {
                finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN_INTERNAL, DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onRefreshTokenSuccess(String guest) {
            Log.d(TAG, "onRefreshTokenSuccess() called.");
            // Same steps as the internal variant above; only the request code on the response
            // differs.
            if (DisneyIDGuest.validGuestJSON(guest)) {
                try {
                    JSONObject guestJSONUpdate = new JSONObject(guest);

                    if (DisneyIDGuest.getInstance().hasGuest()) {
                        JSONObject guestJSON = DisneyIDGuest.getInstance().getGuestJSON();
                        guestJSON.put("token", guestJSONUpdate.get("token"));
                        guestJSONUpdate = guestJSON;
                    }

                    DisneyIDGuest.getInstance().update(guestJSONUpdate);
                    finishWithResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN, DisneyIDWebResponseCode.RESULT_LOGGED_IN);
                }
                catch (DisneyIDGuest.GuestException | JSONException e) {
                    finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN, DisneyIDWebErrorCode.RESULT_ERROR);
                }
            } else {
                finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_REFRESH_TOKEN, DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onSilentLoginFailure(String data) {
            Log.d(TAG, "onSilentLoginFailure() called.");
            if (DisneyIDWebUtils.isConnected(mContext)) {
                finishWithResult(DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
            } else {
                finishWithNetworkErrorResult(DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN);
            }
        }

        @JavascriptInterface
        public void onSilentLoginSuccess(String guest) {
            Log.d(TAG, "onSilentLoginSuccess() called.");
            try {
                DisneyIDGuest.getInstance().update(guest);
                finishWithResult(DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN, DisneyIDWebResponseCode.RESULT_LOGGED_IN);
            } catch (DisneyIDGuest.GuestException e) {
                finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_SILENT_LOGIN, DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onTokenRefresh(JSONObject response) {
            Log.d(TAG, "onTokenRefresh() called.");
            // Only logs the object; nothing is updated and no response is sent.
            if (!DisneyIDUtils.isNullOrEmpty(response)) {
                Log.d(TAG, response.toString());
            }
        }

        @JavascriptInterface
        public void onUnlinkSocialFailure(String data) {
            Log.d(TAG, "onUnlinkSocialFailure() called.");
            // The failure payload is ignored; the current request ends with RESULT_ERROR and an
            // error object.
            finishWithErrorResult(mRequest, DisneyIDWebErrorCode.RESULT_ERROR);
        }

        @JavascriptInterface
        public void onUnlinkSocialSuccess(String data) {
            Log.d(TAG, "onUnlinkSocialSuccess() called.");
            // Activity.RESULT_OK, which is -1, is the response code for a successful unlink.
            finishWithResult(mRequest, Activity.RESULT_OK);
        }

        @JavascriptInterface
        public void onUpdate(String guest) {
            Log.d(TAG, "onUpdate() called.");
            try {
                DisneyIDGuest.getInstance().update(guest);
                // No response is sent unless loginAuthorized() is true, so an update that leaves
                // the guest unauthorized keeps the request open.
                if (DisneyIDGuest.getInstance().loginAuthorized()) {
                    finishWithResult(
                            mRequest != null ? mRequest.getRequestCode() : DisneyIDWebRequestCode.REQUEST_UPDATE_PROFILE,
                                    DisneyIDWebResponseCode.RESULT_PROFILE_OK);
                }
            } catch (DisneyIDGuest.GuestException e) {
                finishWithErrorResult(
                        mRequest != null ? mRequest.getRequestCode() : DisneyIDWebRequestCode.REQUEST_UPDATE_PROFILE,
                                        DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        @JavascriptInterface
        public void onValidateTokenFailure(String data) {
            Log.d(TAG, "onValidateTokenFailure() called.");
            if (DisneyIDWebUtils.isConnected(mContext)) {
                finishWithResult(DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN, DisneyIDWebResponseCode.RESULT_LOGGED_OUT);
            } else {
                finishWithNetworkErrorResult(DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN);
            }
        }

        @JavascriptInterface
        public void onValidateTokenSuccess(String guest) {
            Log.d(TAG, "onValidateTokenSuccess() called.");
            // Mirrors the refresh handlers: screen the string, merge the token into any stored
            // guest, save, then report logged in.
            if (DisneyIDGuest.validGuestJSON(guest)) {
                try {
                    JSONObject guestJSONUpdate = new JSONObject(guest);
                    // Merge the new token into the stored guest, if there is one.
                    if (DisneyIDGuest.getInstance().hasGuest()) {
                        JSONObject guestJSON = DisneyIDGuest.getInstance().getGuestJSON();
                        guestJSON.put("token", guestJSONUpdate.get("token"));
                        guestJSONUpdate = guestJSON;
                    }

                    // A failed update or a missing token from the merge above lands in the catch
                    // and reports RESULT_ERROR.
                    DisneyIDGuest.getInstance().update(guestJSONUpdate);
                    finishWithResult(DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN, DisneyIDWebResponseCode.RESULT_LOGGED_IN);
                }
                catch (DisneyIDGuest.GuestException | JSONException e) {
                    finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN, DisneyIDWebErrorCode.RESULT_ERROR);
                }
            } else {
                finishWithErrorResult(DisneyIDWebRequestCode.REQUEST_VALIDATE_TOKEN, DisneyIDWebErrorCode.RESULT_ERROR);
            }
        }

        /**
         * Calls readLocalData() and optionally passes back the result to the JavaScript callback.
         *
         * @param data - The JSON string used to call {@link com.evtetec.id.android.webclient.DisneyIDLocalData}.
         */
        @JavascriptInterface
        public void readLocalData(String data) {
            DisneyIDLocalData localData;
            try {
                localData = new DisneyIDLocalData(data);
            } catch (DisneyIDLocalData.LocalDataException e) {
                // The format was not as expected, log it and give up.
                Log.d(TAG, e.getLocalizedMessage());
                return;
            }
            // The handler returns a new local-data object whose callback id and formatted
            // response, not the request's, drive the reply; formatResponse is inserted unescaped.
            DisneyIDLocalData response = mLocalDataHandler.readLocalData(localData);
            if (response.hasCallback()) {
                loadURL("javascript:DisneyID.cache[" + toJavaScriptString(response.getCallback()) + "](" + response.formatResponse()
                        + ")");
            }
        }

        /**
         * Calls writeLocalData() and optionally passes back the result to the JavaScript callback.
         *
         * @param data - The JSON string used to call {@link com.evtetec.id.android.webclient.DisneyIDLocalData}.
         */
        @JavascriptInterface
        public void writeLocalData(String data) {
            DisneyIDLocalData localData;
            try {
                localData = new DisneyIDLocalData(data);
            } catch (DisneyIDLocalData.LocalDataException e) {
                // The format was not as expected, log it and give up.
                Log.d(TAG, e.getLocalizedMessage());
                return;
            }
            // Same reply shape as deleteLocalData: the Boolean write result is passed to the
            // page's cached callback.
            Boolean response = mLocalDataHandler.writeLocalData(localData);
            if (localData.hasCallback()) {
                loadURL("javascript:DisneyID.cache[" + toJavaScriptString(localData.getCallback()) + "](" + response.toString() + ")");
            }
        }
    }

    /**
     * Host callback set through onCreate; onReady and onResponse can arrive on the WebView's
     * JavaScript thread when a bridge method triggers them, while client events arrive on the main
     * thread.
     */
    public interface IDisneyIDWebView {

        void onCloseWindow();

        /**
         * {@link com.evtetec.id.android.webclient.DisneyIDWebView.DisneyIDWebChromeClient#onCreateWindow} passes this
         * information through to the callback so it can handle it accordingly.
         *
         * @see com.evtetec.id.android.webclient.DisneyIDWebView.DisneyIDWebChromeClient#onCreateWindow
         */
        boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

        void onPageStarted();

        /**
         * {@link com.evtetec.id.android.webclient.DisneyIDWebView.DisneyIDWebChromeClient#onProgressChanged}
         * passes this information through to the callback so it can handle it accordingly.
         *
         * @see com.evtetec.id.android.webclient.DisneyIDWebView.DisneyIDWebChromeClient#onProgressChanged
         */
        void onProgressChanged(int newProgress);

        void onReady();

        /**
         * Receives every response, internal requests included, after the SSO manager and any
         * broadcast.
         */
        void onResponse(DisneyIDWebResponse response);
    }

    /**
     * Values for the page= query parameter chosen by getPage; a value containing &prop= adds a
     * second parameter, so forgot-password yields page=forgot-username-password&prop=password.
     */
    interface PAGE {

        String CREATE_PROFILE_PAGE = "create-profile";

        String FORGOT_PASSWORD_PAGE = "forgot-username-password&prop=password";

        String FORGOT_USERNAME_PAGE = "forgot-username-password&prop=username";

        String LOGIN_PAGE = "login";

        String LOGOUT_PAGE = "logout";

        String NEW_PROSPECT_PAGE = "create-nrt";

        String ONE_CLICK_CREATE_PAGE = "one-click-create";

        String UPDATE_DISPLAYNAME_PAGE = "update-displayname";

        String UPDATE_PROFILE_PAGE = "update-profile";

    }
}
