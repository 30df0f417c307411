/*
 * Builds a comment on an activity either from a flat string map or from a JSON object. In both
 * paths the poster's avatar is resolved by URL through the shared AvatarManager instance.
 */
package com.norbedor.iaparentapplib.models;

import android.util.Log;

import com.norbedor.iaparentapplib.controllers.AvatarManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment
{
	public String Id;
	public User Poster;
	public String Comment;
	public String ActivityId;
	public String ModifiedAt;
	public String CreatedAt;
	
	public boolean IsReported;
	public boolean DeletedByUser;
	public boolean DeletedByModerator;

	/**
	 * The map must contain the three flag keys, because each flag value is lowercased before it is
	 * tested. Other keys may be absent and then leave their field null.
	 */
	public Comment(Map<String, String> activityCommentData)
	{
		Poster = new User();
		Poster.UserAvatar = AvatarManager.getInstance().getAvatarByUrl(activityCommentData.get("comment_poster_avatar"));
		Poster.Name = activityCommentData.get("comment_poster_name");
		Comment = activityCommentData.get("comment_content");
		ActivityId = activityCommentData.get("comment_activity_id");
		ModifiedAt = activityCommentData.get("comment_modified_at");
		CreatedAt = activityCommentData.get("comment_created_at");
		Poster.Id = activityCommentData.get("comment_poster_swid");
		Id = activityCommentData.get("comment_id");
		// Any value starting with t or T counts as true, so "True" gives true while "false" or ""
		// gives false.
		IsReported = activityCommentData.get("comment_is_reported").toLowerCase().startsWith("t");
		DeletedByUser = activityCommentData.get("comment_is_deleted_by_user").toLowerCase().startsWith("t");
		DeletedByModerator = activityCommentData.get("comment_is_deleted_by_moderator").toLowerCase().startsWith("t");
	}
	
	public Comment(JSONObject json)
	{
		try
		{
			ActivityId = json.getString("activity_id");
			Id = json.getString("id");
			Comment = json.getString("comment");
			ModifiedAt = json.getString("modified_at");
			CreatedAt = json.getString("created_at");
			
			JSONObject jsonPoster = json.getJSONObject("poster");
			Poster = new User();
			Poster.Id = jsonPoster.getString("swid");
			Poster.Name = jsonPoster.getString("name");
			Poster.UserAvatar = AvatarManager.getInstance().getAvatarByUrl(jsonPoster.getString("avatar_image"));
			
			IsReported = json.getBoolean("reported");
			DeletedByUser = json.getBoolean("deleted_by_user");
			DeletedByModerator = json.getBoolean("deleted_by_moderator");
		}
		catch(JSONException e)
		{
			Log.e("Comment.java", "Error parsing comment json: " + e.getMessage());
		}
	}
}
