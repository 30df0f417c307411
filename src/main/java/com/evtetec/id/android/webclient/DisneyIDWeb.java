/*
 * Turns each public action into a request code plus optional JSON text and routes it through
 * startRequest to one of four places: an immediate network-error report, the bound background
 * service, a queue waiting for that service, or DisneyIDWebActivity started for a result. The
 * service route needs bind() first, since isSilent stays false until isBinding is set. start()
 * binds only when a silent service connection was given and registers the callback with the shared
 * session; stop() undoes both. Queued requests are replayed in order once the service connects.
 */
package com.evtetec.id.android.webclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtetec.id.android.external.DisneyIDExternal;
import com.evtetec.id.android.external.DisneyIDExternalFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class DisneyIDWeb implements DisneyIDWebResponseCode, DisneyIDWebRequestCode, DisneyIDWebErrorCode {

    /**
     * Action and extra keys of the local broadcast sent by reportNetworkError; REQUEST_EXTRA also
     * keys the request object in the activity intent.
     */
    public static final String RESULT_INTENT_ACTION = "com.evtetec.id.android.webclient.ACTION";
    public static final String REQUEST_EXTRA = "com.evtetec.id.android.webclient.REQUEST";
    public static final String RESULT_EXTRA = "com.evtetec.id.android.webclient.RESULT";
    private static final String TAG = DisneyIDWeb.class.getSimpleName();
    /**
     * True only between onServiceConnected and unbind or onServiceDisconnected; while false,
     * silent requests wait in requestQueue.
     */
    private boolean isBound = false;
    private DisneyIDWebService mDisneyIDWebService;
    /**
     * Set by bind and cleared by unbind; this flag, not isBound, decides whether a request counts
     * as silent, so requests made after bind() but before the connection completes are queued
     * instead of opening the activity.
     */
    private boolean isBinding = false;
    /**
     * Requests made while the service was not yet bound, drained in insertion order by
     * onServiceConnected.
     */
    private Queue<DisneyIDWebRequest> requestQueue = new LinkedList<>();

    private final ServiceConnection myConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The cast fails with ClassCastException for any binder other than the service's own
            // SessionBinder.
            DisneyIDWebService.SessionBinder binder = (DisneyIDWebService.SessionBinder) boundService;
            mDisneyIDWebService = binder.getService();
            // Set before draining so replayed requests go straight to handleRequest instead of
            // back into the queue.
            isBound = true;
            if (mServiceConnection != null) {
                mServiceConnection.onServiceConnected();
            }

            // Each request is replayed with allowQueue true and removed through the iterator,
            // which avoids a ConcurrentModificationException; connectivity is checked again, so a
            // request queued online that is not offline-capable is reported as a network error if
            // the device went offline meanwhile.
            if (requestQueue != null && !requestQueue.isEmpty()) {
                Iterator<DisneyIDWebRequest> iterator = requestQueue.iterator();
                while (iterator.hasNext()) {
                    DisneyIDWebRequest request = iterator.next();
                    startRequest(request, true);
                    iterator.remove();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only isBound is cleared; isBinding stays set, so new silent requests queue until the
            // still-active binding reconnects and onServiceConnected runs again.
            isBound = false;
            if (mServiceConnection != null) {
                mServiceConnection.onServiceDisconnected();
            }
        }
    };
    private final Context mContext;
    private final DisneyIDWebCallback mCallback;
    private final DisneyIDWebSilentServiceConnection mServiceConnection;

    public DisneyIDWeb(Context context) {
        this(context, null);
    }

    public DisneyIDWeb(final Context context, final DisneyIDWebCallback callback) {
        this(context, callback, null);
    }

    /**
     * Callback and service connection may be null; start and stop skip them when they are.
     */
    public DisneyIDWeb(final Context context, final DisneyIDWebCallback callback, final DisneyIDWebSilentServiceConnection serviceConnection) {
        mContext = context;
        mCallback = callback;
        mServiceConnection = serviceConnection;
    }

    private void createProfile(String params) {
        startRequest(REQUEST_CREATE_PROFILE, params);
    }

    /**
     * False before bind() and after unbind(), so every request then takes the activity or
     * network-error route.
     */
    private boolean isSilent(int requestCode) {
        return isBinding && DisneyIDWebUtils.isSilentRequest(requestCode);
    }

    /**
     * Checks run left to right and stop at the first false, so getToken() is only dereferenced
     * after hasToken is true; a remaining lifetime of exactly 0 seconds counts as invalid.
     */
    public static boolean isValidToken() {
        return DisneyIDGuest.getInstance().hasGuest() && DisneyIDGuest.getInstance().hasToken()
                && DisneyIDGuest.getInstance().hasProfile() && DisneyIDGuest.getInstance().loginAuthorized() && DisneyIDGuest.getInstance().getToken().hasAccessToken()
                && DisneyIDGuest.getInstance().getToken().hasTTL() && DisneyIDGuest.getInstance().getToken().hasCreationTime() && DisneyIDGuest.getInstance().getToken().hasClientId() && DisneyIDGuest.getInstance().secondsUntilTokenExpiration() > 0;
    }

    /**
     * allowQueue false keeps this off the service when online, so it always opens the activity
     * there; offline it can still reach the service if the code is both offline-capable and
     * silent.
     */
    private void newProspect(String params) {
        startRequest(REQUEST_NEW_PROSPECT, params, false);
    }

    /**
     * The failure goes out twice: a local broadcast carrying only the request and result codes,
     * and the full response through the session.
     */
    private void reportNetworkError(DisneyIDWebRequest request) {
        DisneyIDWebResponse response = new DisneyIDWebResponse(RESULT_NETWORK_ERROR, request, new DisneyIDWebRequestError(request.getRequestCode(), RESULT_NETWORK_ERROR, mContext));
        Intent resultIntent = new Intent(RESULT_INTENT_ACTION);
        resultIntent.putExtra(REQUEST_EXTRA, response.getRequest().getRequestCode());
        resultIntent.putExtra(RESULT_EXTRA, response.getResponseCode());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);
        DisneyIDWebSession.getInstance().sendResponse(response);
    }

    private void startRequest(int requestCode, String params, boolean allowQueue) {
        startRequest(new DisneyIDWebRequest(requestCode, params), allowQueue);
    }

    /**
     * allowQueue matters only when online; offline, just isOfflineRequest and isSilent decide.
     */
    private void startRequest(DisneyIDWebRequest request, boolean allowQueue) {
        if (!DisneyIDWebUtils.isConnected(mContext)) {
                // Offline, only requests that are both allowed offline and silent reach the
                // service (queued until it connects); everything else is failed at once.
                if (DisneyIDWebUtils.isOfflineRequest(request.getRequestCode()) && isSilent(request.getRequestCode())) {
                    if (!isBound) {
                        requestQueue.add(request);
                    }
                    else {
                        this.mDisneyIDWebService.handleRequest(request);
                    }
                }
                else {
                    // No internet connection
                    Log.w(TAG, "No network connection available.");
                    reportNetworkError(request);
                }
        }
        else {
            //network connection available
            if (isSilent(request.getRequestCode()) && allowQueue) {
                // Online, the service route needs both a silent code and allowQueue.
                if (!isBound) {
                    requestQueue.add(request);
                }
                else {
                    this.mDisneyIDWebService.handleRequest(request);
                }
            }
            else {
                // The request code doubles as the activity request code, so the caller's
                // onActivityResult can tell which action finished; the cast throws
                // ClassCastException when mContext is not an Activity.
                Intent intent = new Intent(mContext, DisneyIDWebActivity.class);
                intent.putExtra(REQUEST_EXTRA, request);
                Activity activity = (Activity) mContext;
                activity.startActivityForResult(intent, request.getRequestCode());

            }
        }

    }

    public void bind() {
        if (!isBound) {
            // Set before the asynchronous bindService so requests made right after bind() already
            // count as silent and are queued.
            isBinding = true;
            mContext.bindService(new Intent(mContext, DisneyIDWebService.class), myConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void createProfile() {
        startRequest(REQUEST_CREATE_PROFILE);
    }

    /**
     * Mutates the caller's object: for example {"nrt":{"status":1,"creationTime":5,"x":2}} is sent
     * as {"nrt":{"x":2}}. A JSONException, such as nrt not being an object, is swallowed and the
     * profile is sent unchanged.
     */
    public void createProfile(JSONObject profile) {
        if (!DisneyIDUtils.isNullOrEmpty(profile)) {
            // Remove the NRT status and creation time from the profile
            try {
                if (profile.has("nrt")) {
                    if (profile.getJSONObject("nrt").has("status")) profile.getJSONObject("nrt").remove("status");
                    if (profile.getJSONObject("nrt").has("creationTime")) profile.getJSONObject("nrt").remove("creationTime");
                }
            }
            catch (JSONException e) {
            }
            createProfile(profile.toString());
        }
        else {
            createProfile();
        }
    }

    public void facebookLogin() {
        startRequest(REQUEST_FACEBOOK_LOGIN);
    }

    public void forgotPassword() {
        startRequest(REQUEST_FORGOT_PASSWORD);
    }

    public void forgotUsername() {
        startRequest(REQUEST_FORGOT_USERNAME);
    }

    public void getGuest() {
        startRequest(REQUEST_GET_GUEST);
    }

    public void googlePlusLogin() {
        startRequest(REQUEST_GOOGLE_LOGIN);
    }

    /**
     * Returns the helper's own isAvailable value, or 6 when the factory has no helper for this
     * code.
     */
    public int isFacebookAvailable() {
        int result;
        DisneyIDExternal facebookExternal = DisneyIDExternalFactory.instance().createExternal(REQUEST_FACEBOOK_LOGIN);
        if (facebookExternal != null) {
            facebookExternal.setContext(mContext);
            result = facebookExternal.isAvailable();
        }
        else {
            result = 6;
        }
        return result;
    }

    public int isGooglePlusAvailable() {
        final int result;
        final DisneyIDExternal googlePlusExternal = DisneyIDExternalFactory.instance().createExternal(REQUEST_GOOGLE_LOGIN);

        if (googlePlusExternal != null) {
            googlePlusExternal.setContext(mContext);
            result = googlePlusExternal.isAvailable();
        }
        else {
            result = 6;
        }

        return result;
    }

    public void isLoggedIn() {
        startRequest(REQUEST_IS_LOGGED_IN);
    }

    public void login() {
        startRequest(REQUEST_LOGIN);
    }

    public void login(JSONObject params) {
        if (!DisneyIDUtils.isNullOrEmpty(params)) {
            startRequest(REQUEST_LOGIN, params.toString());
        }
        else {
            startRequest(REQUEST_LOGIN);
        }
    }

    /**
     * The logout request starts first; then each external helper whose availability is -1 gets its
     * own logout, using a fresh helper from the factory.
     */
    public void logout() {
        startRequest(REQUEST_LOGOUT);
        final int fbAvailability = isFacebookAvailable();
        if (fbAvailability == -1) {
            // Logs out of Facebook.
            final DisneyIDExternal facebookExternal = DisneyIDExternalFactory.instance().createExternal(REQUEST_FACEBOOK_LOGIN);
            if (facebookExternal != null) {
                facebookExternal.setContext(mContext);
                facebookExternal.logout();
            }
        }

        final int gpAvailability = isGooglePlusAvailable();
        if (gpAvailability == -1) {
            // Logs out of Google Plus.
            final DisneyIDExternal googlePlusExternal = DisneyIDExternalFactory.instance().createExternal(REQUEST_GOOGLE_LOGIN);
            if (googlePlusExternal != null) {
                googlePlusExternal.setContext(mContext);
                googlePlusExternal.logout();
            }
        }
    }

    public void newProspect() {
        newProspect(DisneyIDNewProspect.DEFAULT_PARAMS);
    }

    /**
     * Starts the newProspect request with the given prospect data.
     * @param prospectData is the existing JSONObject the user has passed in. It will be null if none
     * was passed in.
     */
    public void newProspect(JSONObject prospectData) {
        // A null or empty object falls back to the default prospect params.
        if (!DisneyIDUtils.isNullOrEmpty(prospectData)) {
            newProspect(prospectData.toString());
        }
        else {
            newProspect();
        }
    }

    /**
     * Generates new prospect params and starts the newProspect request.
     * @param newsLetters are the newsletters the user has selected.
     */
    public void newProspect(DisneyIDNewsLetter[] newsLetters) {
        newProspect(DisneyIDNewProspect.generateProspectParams(null, newsLetters));
    }

    public void oneClickCreate() {
        startRequest(REQUEST_ONE_CLICK_CREATE);
    }

    public void oneClickCreate(JSONObject userInfo) {
        if (!DisneyIDUtils.isNullOrEmpty(userInfo)) {
            startRequest(REQUEST_ONE_CLICK_CREATE, userInfo.toString());
        }
        else {
            startRequest(REQUEST_ONE_CLICK_CREATE);
        }
    }

    public void refreshToken() {
        startRequest(REQUEST_REFRESH_TOKEN);
    }

    @Deprecated
    public void setCountryPreference(String countryCode) {
        DisneyIDWebConfig.setCountryPreference(countryCode);
    }

    @Deprecated
    public void setLanguagePreference(String languageCode) {
        DisneyIDWebConfig.setLanguagePreference(languageCode);
    }

    public void silentLogin() {
        startRequest(REQUEST_SILENT_LOGIN);
    }

    /**
     * Generates new prospect params and starts the newProspect request, silently when possible.
     * @param parentEmail is the email of an associated adult account.
     * @param newsLetters are the newsletters the user has selected.
     */
    public void silentNewProspect(String parentEmail, DisneyIDNewsLetter[] newsLetters) {
        // When silent, allowQueue true lets the service handle or queue it; otherwise the private
        // overload opens the activity when online.
        String prospectStr = DisneyIDNewProspect.generateProspectParams(parentEmail, newsLetters);
        if (isSilent(REQUEST_NEW_PROSPECT)) {
            startRequest(REQUEST_NEW_PROSPECT, prospectStr, true);
        }
        else {
            newProspect(prospectStr);
        }
    }

    public void start() {
        if (!isBound) {
            // startService is skipped once bound.
            mContext.startService(new Intent(mContext, DisneyIDWebService.class));
        }
        // A caller that hands in a silent service connection gets the service bound, so that
        // its silent requests run in the service.
        if (mServiceConnection != null) {
            bind();
        }

        if (mCallback != null) {
            DisneyIDWebSession.getInstance().addCallback(mCallback);
        }
    }
    
    /**
     * allowQueue equals isSilent, so public requests reach the service exactly when isSilent is
     * true.
     */
    public void startRequest(int requestCode) {
        startRequest(requestCode, null, isSilent(requestCode));
    }

    public void startRequest(int requestCode, String params) {
        startRequest(requestCode, params, isSilent(requestCode));
    }
    
    /**
     * stopService alone does not end a service that is still bound, so the unbind below is needed
     * as well.
     */
    public void stop() {
        mContext.stopService(new Intent(mContext, DisneyIDWebService.class));
        // Guards unbind so unbindService is not called for a connection that bind() never started.
        if (isBinding) {
            unbind();
        }

        if (mCallback != null) {
            DisneyIDWebSession.getInstance().removeCallback(mCallback);
        }
    }

    public void unbind() {
        // Cleared first so new requests stop taking the silent path, and a later bind() binds
        // again. unbindService throws IllegalArgumentException if this connection was never bound.
        isBinding = false;
        isBound = false;
        mContext.unbindService(myConnection);
    }

    public void unlinkFacebook() {
        startRequest(REQUEST_UNLINK_FACEBOOK);
    }

    public void unlinkGooglePlus() {
        startRequest(REQUEST_UNLINK_GOOGLE);
    }

    public void updateDisplayName() {
        startRequest(REQUEST_UPDATE_DISPLAYNAME);
    }

    public void updateProfile() {
        startRequest(REQUEST_UPDATE_PROFILE);
    }

    public void validateToken() {
        startRequest(REQUEST_VALIDATE_TOKEN);
    }

    /**
     * Registered with DisneyIDWebSession by start() and removed by stop().
     */
    public interface DisneyIDWebCallback {

        void onCompleted(DisneyIDWebResponse response);
    }

    /**
     * Notified from myConnection; onServiceConnected runs before the queued requests are replayed.
     */
    public interface DisneyIDWebSilentServiceConnection {

        void onServiceConnected();

        void onServiceDisconnected();
    }
}
