/*
 * Serves as the app-wide event hub and the Java side of the native data layer. It inherits
 * listener bookkeeping from EventDispatcher and defines the event-name strings that listeners
 * register under. Native code calls DispatchEventsCallback, which hands each event to the UI
 * thread before dispatching it. Data methods pass activities and refresh requests to the JNI
 * classes on newly started threads, so callers never block on native work. The singleton is built
 * on first use, and building it initializes the native data manager.
 */
package com.norbedor.iaparentapplib.data;

import android.util.Log;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;

import java.util.Map;

/**
 * Acts as an interface between the backend and the server
 */
public class DataManager extends EventDispatcher
{

    /**
     * Set on the first getInstance call with no locking. That first call is also what triggers the
     * native initialization in the constructor.
     */
    private static DataManager s_instance;

    public static DataManager getInstance()
    {
        if (s_instance == null)
            s_instance = new DataManager();

        return s_instance;
    }

    public DataManager()
    {
        // Runs once per DataManager built, and the singleton normally builds only one.
        DataManagerJNI.InitializeDataManagerJNI();
    }

    //----------------------------------------------------------------------------------//
    // Events
    //----------------------------------------------------------------------------------//

    /**
     * This is our callback for the native LibUtils code. They dispatch events through us so they are received
     * in the same way as our regular Java events
     * @param eventName the name of the event that has occurred
     */
    public static void DispatchEventsCallback(final String eventName, final Map<String, String> properties)
    {
        // With no MainActivityLib to post to, the event is logged and dropped rather than queued.
        if (MainActivityLib.GetInstance() == null)
        {
            Log.w("DataManager", "Received Native Event when MainActivityLib instance in unavailable." +
                    " Event '" + eventName + "' will not propagate to Java code");
            return;
        }

        // Listeners therefore always run on the main thread for native events. dispatchEvent, from
        // EventDispatcher, also forwards each event back to DataManagerJNI.DispatchEvent after the
        // Java listeners.
        MainActivityLib.GetInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DataManager.getInstance().dispatchEvent(eventName, properties);
            }
        });
    }

    /**
     * Listeners match these names with equals(). An event reaches a listener only if its name
     * equals the string it registered under, as TransitionManager does with EVT_LoggedIn.
     */
    public static String EVT_NewsFeedUpdated            = "newsFeedUpdated";
    
    public static String EVT_FavouriteUpdated           = "FAVOURITE_UPDATE";
    public static String EVT_ActivitySelected           = "ACTIVITY_SELECTED";
    public static String EVT_SharingBarNeedsToClose     = "SHARING_WILL_CLOSE";
    public static String EVT_ContentUpdated             = "CONTENT_UPDATED";
    public static String EVT_LoggedIn                   = "EVENT_LOGGED_IN";
    public static String EVT_LoggedOut                  = "EVENT_LOGGED_OUT";
    public static String EVT_ScreenTransitioned         = "EVENT_SCREEN_TRANSITIONED";
    public static String EVT_ChildSaveButtonClicked     = "EVENT_CHILD_SAVE_BUTTON_CLICKED";
    public static String EVT_ChildSaved                 = "EVENT_CHILD_SAVED";
    public static String EVT_ChildProfileSelected       = "EVENT_CHILD_PROFILE_SELECTED";
    public static String EVT_TitleUpdated               = "EVENT_TITLE_UPDATED";
    public static String EVT_ChildProfileEditingBegan   = "EVENT_CHILD_PROFILE_EDITING_BEGAN";
    public static String EVT_HighFiveUpdated            = "EVENT_HIGH_FIVE_UPDATED";
    public static String EVT_CommentButtonClicked       = "EVENT_COMMENT_BUTTON_CLICKED";
    /**
     * Also handed to ChildDataManagerJNI.RefreshData as the event name for the refresh.
     */
    public static String EVT_ChildProfilesLoaded        = "EVENT_CHILD_PROFILES_LOADED";
    public static String EVT_WebViewReload              = "EVENT_WEB_VIEW_RELOAD";
    public static String EVT_ProfileDataUpdated         = "EVENT_PROFILE_DATA_UPDATED";
    /**
     * TransitionManager also uses this value as a Bundle key for the news-feed page.
     */
    public static String EVT_DisplayLoginPrompt         = "EVENT_DISPLAY_LOGIN_PROMPT";
    public static String EVT_ImageLoaded                = "IMAGE_LOADED";
    public static String EVT_AvatarLoaded               = "EVENT_AVATAR_LOADED";
    public static String EVT_UserAvatarSaved            = "EVENT_USER_AVATAR_SAVED";
    public static String EVT_UserAvatarSaveFailed       = "EVENT_USER_AVATAR_SAVE_FAILED";
    public static String EVT_ChildAvatarSaveFailed      = "EVENT_CHILD_AVATAR_SAVE_FAILED";
    public static String EVT_CommentAdded               = "COMMENT_ADDED";
    public static String EVT_CommentCreated             = "COMMENT_CREATED";
    public static String EVT_CommentsLoaded             = "COMMENTS_LOADED";
    public static String EVT_CommentFailed              = "COMMENT_FAILED";
    public static String EVT_AddLoadMoreCommentsButton  = "ADD_LOAD_MORE_COMMENTS_BUTTON";
    public static String EVT_RemoveLoadMoreCommentsButton  = "REMOVE_LOAD_MORE_COMMENTS_BUTTON";
    public static String  EVT_CommentReportingFailed    = "COMMENT_REPORTING_FAILED";
    public static String  EVT_CommentUnreportingFailed  = "COMMENT_UNREPORTING_FAILED";
    public static String  EVT_CommentDeleteSuccessful   = "DELETE_COMMENT_SUCCESSFUL";    
    public static String EVT_PinsForThunderMountainPostReturned = "PINS_LOADED";
    public static String EVT_TOGGLE_UPDATED             = "toggleUpdated";
    public static String EVT_ErrorAdded                 = "EVENT_ERROR_ADDED";
    public static String EVT_ErrorRemoved               = "EVENT_ERROR_REMOVED";
    public static String EVT_DisplaySSLFailureDialog    = "EVENT_DISPLAY_SSL_FAILURE_DIALOG";
    public static String EVT_CategoriesLoaded            = "EVENT_CATEGORIES_LOADED";


    //----------------------------------------------------------------------------------//
    // Data
    //----------------------------------------------------------------------------------//

    /**
     * Passes the activities over to ParentPortal Native on a background thread.
     */
    public void AddActivities(final Activity[] activities, final boolean replaceExisting)
    {
        // A new thread starts per call, so two quick calls can reach the native side in either
        // order.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataManagerJNI.AddActivities(activities, replaceExisting);
            }
        });
        thread.start();
    }

    public void CloseSharingBar()
    {
        // Dispatches synchronously on the calling thread with null properties, so listeners must
        // accept a null map.
        this.dispatchEvent(DataManager.EVT_SharingBarNeedsToClose, null);
    }

    public void RefreshChildProfileData()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Passes the event name EVT_ChildProfilesLoaded to the native refresh without
                // waiting for it.
                ChildDataManagerJNI.RefreshData(EVT_ChildProfilesLoaded);
            }
        });
        thread.start();
    }

    /**
     * Passes the activities over to ParentPortal Native's cache on a background thread.
     */
    public void SetActivitiesToCache(final Activity[] activities)
    {
        // Like AddActivities, this runs on its own thread, with no ordering against other calls.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataManagerJNI.SetActivitiesToCache(activities);
            }
        });
        thread.start();
    }
}
