/*
 * Sends parent-portal analytics through the DMOAnalytics shared manager using static helpers, each
 * of which builds a JSONObject of string fields and passes it to logEvent under a fixed event
 * name. Button and user-info payloads go out as "button_action", and navigation and parent-portal
 * payloads go out as "navigation_action". Three of the four helpers add a "context" of
 * "parent_portal". No state is kept between calls, so the helpers can be called in any order.
 */
package com.norbedor.iaparentapplib.controllers;

import android.util.Log;

import com.disneymobile.analytics.DMOAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager
{
    public static void LogButtonEvent(String buttonName, String action)
    {
        JSONObject eventInfo = new JSONObject();

        // If a put throws, the event is still sent below with only the keys added before the
        // failure.
        try
        {
            eventInfo.put("context", "parent_portal");
            eventInfo.put("button_name", buttonName);
            eventInfo.put("button_action", action);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        logEvent("button_action", eventInfo);
    }

    public static void LogNavigationEvent(String previousView, String nextView, String buttonPressed, String buttonHref)
    {
        Log.w("AnalyticsManager", "Boom, Logged Navigation! " + nextView);
        JSONObject eventInfo = new JSONObject();

        try
        {
            eventInfo.put("from_location", previousView);
            eventInfo.put("button_pressed", buttonPressed);
            eventInfo.put("to_location", nextView);
            eventInfo.put("target_url", buttonHref);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        logEvent("navigation_action", eventInfo);
    }


    public static void LogParentPortalAction(String action, String type, String message)
    {
        Log.w("AnalyticsManager", "Boom, LogParentPortalAction! " + action);
        JSONObject eventInfo = new JSONObject();

        try
        {
            eventInfo.put("context", "parent_portal");
            eventInfo.put("action", action);
            eventInfo.put("type", type);
            eventInfo.put("message", message);
            eventInfo.put("level", "-1");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        logEvent("navigation_action", eventInfo);
    }


    public static void LogUserInfo(String userId, String userIdDomain)
    {
        JSONObject eventInfo = new JSONObject();

        try
        {
            eventInfo.put("context", "parent_portal");
            eventInfo.put("user_id", userId);
            eventInfo.put("user_id_domain", userIdDomain);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // User info goes out under the same "button_action" name as button presses, so only its
        // keys tell the two apart.
        logEvent("button_action", eventInfo);
    }

    /**
     * Logging before DMOAnalytics is set up makes the shared manager throw IllegalStateException.
     * That exception is caught here, so callers never see it; the event is dropped and an info
     * line is logged.
     */
    private static void logEvent(String eventName, JSONObject eventInfo)
    {
        try
        {
            DMOAnalytics.sharedAnalyticsManager().logEventWithContext(eventName, eventInfo);
        }
        catch(IllegalStateException e)
        {
            Log.i("[AnalyticsManager]", "DMOAnalytics not initalized, not logging event.");
        }
    }
}
