/*
 * Declares the native side of the activity data store and nothing else. It covers getters for
 * cached, categorised and favourited activities and for the first-run and selected-activity state.
 * It also covers setters that fill the cache, toggle favourites and record high-fives, and entry
 * points for dispatching string-keyed events and initialising the bridge.
 */
package com.norbedor.iaparentapplib.jni;

import com.norbedor.iaparentapplib.models.Activity;

import java.util.Map;

public class DataManagerJNI
{
    //GETTERS
    public static native Activity[]     GetCachedActivities();
    public static native Activity       GetActivity(String activityId);
    public static native Activity[]     GetActivities(String category);
    public static native Activity       GetFavourite(String ID);
    public static native boolean        IsFavourited(String ID);
    public static native Activity[]     GetFavourites();

    public static native boolean        IsFirstRun();
    public static native String         GetSelectedActivity();

    //SETTERS
    public static native void SetActivitiesToCache(Activity[] activities);
    /**
     * Unlike SetActivitiesToCache, this takes a replace flag. The merging or replacing itself is
     * decided in native code.
     */
    public static native void AddActivities(Activity[] activities, boolean replace);
    public static native void   SetDelayedFavourite(String id);
    public static native void   ToggleFavourited(String id);
    public static native void   SetIsNotFirstRun();
    public static native void   SetSelectedActivity(String activityId);
    public static native void   TextFieldValueChanged(String field, String urlEncodedValue);
    public static native void   SetAsHighFived(String activityId);


    public static native void   DispatchEvent(final String event, Map<String, String> parameters);

    // Related natives
    public static native void   InitializeDataManagerJNI();

    public static native void   CloseSharingBar();
}
