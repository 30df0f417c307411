/*
 * Parses a JSON array of category objects into Category instances, each named by its "name" key
 * and given the image of the first activity DataManagerJNI returns for that name. TryParse wraps
 * the list parse, logging failures and returning null.
 */
package com.norbedor.iaparentapplib.helpers;

import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser {
	private final static String LOG_TAG = "CategoryParser";
	
	/**
	 * ImageURL stays unset when GetActivities returns null, an empty array, or a null first
	 * element.
	 */
	public static Category Parse(JSONObject json) throws JSONException
	{
		String name = json.getString("name");
        Category category = new Category(name);

        Activity[] activities = DataManagerJNI.GetActivities(name);
        if (activities != null && activities.length > 0 && activities[0] != null) {
            category.ImageURL = activities[0].ImageUrl;
        }

		return category;
	}

    /**
     * Unlike ActivityParser, the input root is a bare JSON array rather than an object holding
     * one.
     */
    public static List<Category> Parse(String json) throws JSONException
    {
        List<Category> categories = new ArrayList<Category>();

        JSONArray jsonArrayOfCategories = new JSONArray(json);
        for (int i = 0; i < jsonArrayOfCategories.length(); i++) {
            categories.add(Parse(jsonArrayOfCategories.getJSONObject(i)));
        }

        return categories;
    }

	public static List<Category> TryParse(String json)
	{
		List<Category> categories = null;
		
		try
		{
			categories = Parse(json);
		} catch (JSONException e)
		{
			android.util.Log.e(LOG_TAG, "Error parsing categories json. Error: " + e.getMessage());
		}
		
		return categories;
	}

}
