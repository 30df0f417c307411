/*
 * Caches the server's avatar catalogue keyed by avatar id and changes the avatar of the signed-in
 * user or of a child profile. requestAvatars fills the map from "/avatars" and starts an image
 * load for each entry. handleEvent then receives DataManager's image-loaded event, attaches the
 * cached bitmap and re-announces it as an avatar-loaded event. requestAvatarForCurrentUser and
 * setAvatarForCurrentUser look entries up in the same map, so they reuse shared Avatar objects
 * only once the catalogue has arrived. Results come back through RESTClient callbacks and
 * DataManager events rather than return values.
 */
package com.norbedor.iaparentapplib.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;
import com.norbedor.iaparentapplib.models.Avatar;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.User;
import com.norbedor.iaparentapplib.web.JavaCallback;
import com.norbedor.iaparentapplib.web.RESTClient;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarManager implements EventListener
{
    private static final String LOG_TAG = "AvatarManager";
    private static AvatarManager s_instance;
    /**
     * Set only inside the parse loop of requestAvatars, so an empty or unparseable catalogue
     * leaves it false.
     */
    public boolean HasFetchedAvatars = false; // Need to track when avatars are fetched, but they're pulled in an async call.

    private Map<String, Avatar> m_avatarList;
    /**
     * Small-avatar URLs whose image load was started by requestAvatarData; handleEvent ignores
     * image events for any other URL.
     */
    private Set<String> m_avatarUrlsBeingListenedFor;

    public AvatarManager()
    {
        m_avatarList = new HashMap<String, Avatar>();
        m_avatarUrlsBeingListenedFor = new HashSet<String>();
        // Registration happens on each construction, so every instance built through the public
        // constructor listens for image loads separately.
        DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);
    }

    /**
     * Created lazily on the first call; later calls return the same instance and the map it holds.
     */
    public static AvatarManager getInstance()
    {
        if ( s_instance == null )
            s_instance = new AvatarManager();
        return s_instance;
    }

    private void raiseErrorSavingAvatarToast()
    {
        Context context = MainActivityLib.GetInstance();
        CharSequence text = context.getText(R.string.LIB_error_saving_avatar);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Scans the catalogue comparing small-avatar URLs and returns the first match in map iteration
     * order, or null when none matches.
     */
    public Avatar getAvatarByUrl(String avatarUrl)
    {
        for (Map.Entry<String, Avatar> avatar : m_avatarList.entrySet())
        {
            if ( avatar.getValue().SmallAvatarUrl.equals(avatarUrl))
                return avatar.getValue();
        }

        return null;
    }

    public Avatar getAvatarWithId(String avatarId)
    {
        Avatar result = null;
        if ( m_avatarList.containsKey(avatarId) )
        {
            result = m_avatarList.get(avatarId);
        }

        return result;
    }

    /**
     * The result is a read-only view over the map's values, so it also shows avatars that
     * requestAvatars adds later.
     */
    public Collection<Avatar> getAvatars()
    {
        Collection<Avatar> c = m_avatarList.values();

        return Collections.unmodifiableCollection(c);
    }

    @Override
    public void handleEvent(String eventType, Map<String, String> params)
    {
        if ( eventType.equals(DataManager.EVT_ImageLoaded) == false )
            return;

        String imageUrl = params.get("url");

        if (m_avatarUrlsBeingListenedFor.contains(imageUrl) == false )
            return;

        // Looks the avatar up by the same URL so that the bitmap from ImageDataManager's memory
        // cache is attached to the Avatar instance held in the map.
        Avatar avatar = getAvatarByUrl(imageUrl);
        avatar.SmallAvatarBitmap = ImageDataManager.getInstance().getBitmapFromMemCache(imageUrl);

        Map<String, String> updatedAvatarParams = new HashMap<String, String>();
        updatedAvatarParams.put("avatar_id", avatar.AvatarId);
        DataManager.getInstance().dispatchEvent(DataManager.EVT_AvatarLoaded, updatedAvatarParams);

        // Removing the URL last means a later load of the same image raises no second
        // avatar-loaded event unless requestAvatarData is called again.
        m_avatarUrlsBeingListenedFor.remove(imageUrl);
    }

    /**
     * The URL is registered before the load starts so that handleEvent does not ignore the
     * completion event.
     */
    public void requestAvatarData(Avatar pendingAvatar)
    {
        m_avatarUrlsBeingListenedFor.add(pendingAvatar.SmallAvatarUrl);
        ImageDataManager.getInstance().loadImage(pendingAvatar.SmallAvatarUrl, 0, 0, false);
    }

    //region Request Avatars

    public void requestAvatarForCurrentUser()
    {
        RESTClient restClient = RESTClient.getInstance();
        final User currUser = LoginManager.getInstance().getCurrentUser();

        if(currUser != null)
        {
            String userSwid = currUser.Id;
            // Drops the first and last characters of the id and wraps the rest in percent-encoded
            // braces; an id "{abc}" gives "/avatar/%7Babc%7D". The id needs at least two
            // characters or substring throws.
            String path = "/avatar/%7B" + userSwid.substring(1, userSwid.length() - 1) + "%7D";

            restClient.performGETRequest(RESTClient.getServerUrl(), path, new JavaCallback()
            {
                @Override
                public void run()
                {
                    // Grab most up to date current user, none when signed out while the request was out
                    User currUser = LoginManager.getInstance().getCurrentUser();
                    // A failed request leaves the user's avatar untouched.
                    if (m_success && currUser != null)
                    {
                        JSONObject jsonAvatar;
                        String avatarId;

                        try
                        {
                            // Try to get out the avatar id and the json object containing avatar data
                            jsonAvatar = new JSONObject(m_response);
                            avatarId = jsonAvatar.getString("avatar_id");
                        }
                        catch (JSONException e)
                        {
                            // Create empty avatar
                            jsonAvatar = new JSONObject();
                            // An unparseable response reaches the lookup below with the id "".
                            // Unless the map holds that key, the user gets an Avatar built from an
                            // empty JSON object.
                            avatarId = "";
                        }

                        // See if this avatar is already in our avatar list
                        if (m_avatarList.containsKey(avatarId))
                        {
                            // Yes, set to be the current user avatar
                            Avatar currentUserAvatar = m_avatarList.get(avatarId);
                            currUser.UserAvatar = currentUserAvatar;
                        }
                        else
                        {
                            // Create this avatar and set as user avatar
                            Avatar userAvatar = new Avatar(jsonAvatar);
                            currUser.UserAvatar = userAvatar;
                        }
                    }
                }
            });
        }
    }

    public void requestAvatars()
    {
        RESTClient restClient = RESTClient.getInstance();

        String path = "/avatars";
        restClient.performGETRequest(RESTClient.getServerUrl(), path, new JavaCallback()
        {
            @Override
            public void run()
            {
                try
                {
                    // The body is parsed whether or not the request succeeded. A body that is not
                    // a JSON array throws here, before any entry is added, and the catch below
                    // only prints it.
                    JSONArray jsonAvatars = new JSONArray(m_response);

                    for (int i = 0; i < jsonAvatars.length(); ++i)
                    {
                        JSONObject jsonAvatar = jsonAvatars.getJSONObject(i);

                        Avatar avatar = new Avatar(jsonAvatar);
                        // An id that is already present replaces the older Avatar object, so
                        // references held elsewhere keep the old one.
                        m_avatarList.put(avatar.AvatarId, avatar);

                        requestAvatarData(avatar);
                        HasFetchedAvatars = true;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    //endregion

    public void setAvatarForChild(final ChildProfile childProfile, Avatar newChildAvatar)
    {
        // A null profile or a null avatar only logs a warning, and no event is dispatched in
        // either case.
        if (childProfile == null)
        {
            Log.w(LOG_TAG, "No child profile specified; child avatar not set.");
        }
        else if (newChildAvatar == null)
        {
            Log.w(LOG_TAG, "setAvatarForChild called with null avatar. No changes made to child profile");
        }
        else
        {
            if (PlatformInterface_JNI.isOnline()) {
                // The URL is set on the local profile before the save, so the profile shows the
                // new avatar whatever the save result; the event name EVT_ChildSaved is passed
                // along to the JNI save.
                childProfile.AvatarUrl = newChildAvatar.SmallAvatarUrl;
                ChildDataManagerJNI.SaveChildProfile(childProfile, DataManager.EVT_ChildSaved);
            }
            else {
                // The prompt and the failure event are posted to the main looper so they run on
                // the UI thread. The profile's AvatarUrl has not been changed on this path, so the
                // old URL is what goes out as previous_avatar_url.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PlatformInterface_JNI.displayConnectivityPrompt();
                        Map<String, String> eventInfo = new HashMap<String, String>();
                        eventInfo.put("previous_avatar_url", childProfile.AvatarUrl);
                        DataManager.getInstance().dispatchEvent(DataManager.EVT_ChildAvatarSaveFailed, eventInfo);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }

    public void setAvatarForCurrentUser(String newAvatarId)
    {
        RESTClient restClient = RESTClient.getInstance();
        String path = "/myavatar";

        // Build our payload string that we'll send to the update avatar endpoint
        User currUser = LoginManager.getInstance().getCurrentUser();
        // currUser is read without a null check, so this method expects a signed-in user.
        String userSWID = currUser.Id;
        String dataString = "{ \"user_swid\": \"" + userSWID  + "\", \"avatar_id\": \"" + newAvatarId + "\" }";

        // Save avatar. This assumes that we'll succeed, but in the case that it's an invalid avatar id, it'll fail
        final Avatar previousAvatar = currUser.UserAvatar;

        if (PlatformInterface_JNI.isOnline()) {
            // The PUT is optimistic: the saved event and the local avatar change below run as soon
            // as the request is sent. This callback only undoes them when the server reports
            // failure.
            restClient.performPUTRequest(RESTClient.getServerUrl(), path, dataString, new JavaCallback() {
                @Override
                public void run() {
                    if (m_success == false) {
                        // Revert to previous avatar
                        if (m_avatarList.containsKey(previousAvatar.AvatarId) && LoginManager.getInstance().isLoggedIn()) {
                            // The revert happens only if the previous avatar is cached and the user
                            // is still signed in. Otherwise the current user keeps the new avatar
                            // even though the save failed.
                            LoginManager.getInstance().setCurrentUserAvatar(m_avatarList.get(previousAvatar.AvatarId));
                        }

                        // previous_avatar_url is sent even when the revert above was skipped.
                        Map<String, String> eventInfo = new HashMap<String, String>();
                        eventInfo.put("previous_avatar_url", previousAvatar.SmallAvatarUrl);

                        // Alert the user
                        raiseErrorSavingAvatarToast();

                        // Inform system we failed to change avatars
                        DataManager.getInstance().dispatchEvent(DataManager.EVT_UserAvatarSaveFailed, eventInfo);
                    }
                }
            });

            // Claim event succeeded
            DataManager.getInstance().dispatchEvent(DataManager.EVT_UserAvatarSaved, null);

            // And update user avatar from the avatar list
            if (m_avatarList.containsKey(newAvatarId)) {
                // If newAvatarId is not in the catalogue, the user's avatar stays as it was,
                // though the saved event has already gone out.
                LoginManager.getInstance().setCurrentUserAvatar(m_avatarList.get(newAvatarId));
            }
        }
        else {
            // Revert to previous avatar
            PlatformInterface_JNI.displayConnectivityPrompt();
            // When offline, nothing is sent to the server. The user is reset to the cached copy of
            // the previous avatar and the failure event follows, without the error toast.
            if (m_avatarList.containsKey(previousAvatar.AvatarId)) {
                LoginManager.getInstance().setCurrentUserAvatar(m_avatarList.get(previousAvatar.AvatarId));
            }

            Map<String, String> eventInfo = new HashMap<String, String>();
            eventInfo.put("previous_avatar_url", previousAvatar.SmallAvatarUrl);
            // Inform system we failed to change avatars
            DataManager.getInstance().dispatchEvent(DataManager.EVT_UserAvatarSaveFailed, eventInfo);
        }
    }
}
