/*
 * Turns activity JSON into Activity objects, creating ChildActivity whenever a "childid" key is
 * present and asking ChildDataManagerJNI whether a high five was already awarded for it. The Parse
 * overloads throw JSONException on malformed input; TryParse logs the error and returns null
 * instead.
 */
package com.norbedor.iaparentapplib.helpers;

import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.ChildActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser {
	/**
	 * Every key read with getString is required and throws if absent; only "commentCount" is
	 * optional, defaulting to 0.
	 */
	public static Activity Parse(JSONObject json) throws JSONException
	{
        Activity activity = null;

        if (json.has("childid")) {
            activity = new ChildActivity();
        }
        else {
            activity = new Activity();
        }

        activity.Id = json.getString("uuid");
		activity.Summary = json.getString("summary");
		activity.ImageUrl = json.getString("imageurl");
		activity.Category = json.getString("tag");
		activity.Title = json.getString("title");
		activity.PublishedAt = json.getString("published");
        activity.ContentId = json.getString("id");
        activity.URL = json.getString("url");
        activity.Type = Activity.ActivityType.ActivityTypeFromJsonName(json.getString("objecttype"));
        activity.CommentCount = json.optInt("commentCount", 0);

        if (json.has("childid")) {
            activity.ChildId = json.getString("childid");

            // Runs after all fields, including ChildId, are filled in, since the whole activity
            // object is passed to the native call.
            activity.IsHighFived = ChildDataManagerJNI.HasAwardedHigh5ForActivity(activity);

            android.util.Log.v("ActivityParser.java", "New childActivity " + activity.Title);
        }

		return activity;
	}

	/**
	 * Expects an object whose "items" array holds the activities; three items give an array of
	 * length three, and one malformed item aborts the whole parse.
	 */
	public static Activity[] Parse(String json) throws JSONException
	{
		JSONObject jsonRoot = new JSONObject(json);
		JSONArray jsonActivitys = jsonRoot.getJSONArray("items");
		
		Activity[] activitys = new Activity[jsonActivitys.length()];
		
		for (int i = 0; i < jsonActivitys.length(); i++)
			activitys[i] = ActivityParser.Parse(jsonActivitys.getJSONObject(i));
		
		return activitys;
	}
	
	/**
	 * Returns null rather than a partial array when any item fails to parse.
	 */
	public static Activity[] TryParse(String json)
	{
		Activity[] activitys = null;
		
		try
		{
			activitys = ActivityParser.Parse(json);
		} catch (JSONException e)
		{
			android.util.Log.e("ActivityParser", "Error parsing Activity json. Error: " + e.getMessage());
		}
		
		return activitys;
	}
}
