/*
 * Holds, as a singleton, the news feed's activity list, a category filter and a cache of pin lists
 * keyed by post id. requestPinsForThunderMountainPost either answers from the cache at once or
 * fetches /pins/<postId> from the REST server. Both paths end by dispatching
 * EVT_PinsForThunderMountainPostReturned with the postId, after which listeners read the list
 * through getPinsForActivity.
 */
package com.norbedor.iaparentapplib.controllers;

import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Category;
import com.norbedor.iaparentapplib.models.PinTemplate;
import com.norbedor.iaparentapplib.web.JavaCallback;
import com.norbedor.iaparentapplib.web.RESTClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedController
{
	private Map<String, List<PinTemplate>> m_thunderMountainPinsByTmId = new HashMap<String, List<PinTemplate>>();

	private static NewsFeedController s_instance = null;
	private Category m_categoryFilter;
	private List<Activity> m_activities;

	public static NewsFeedController getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new NewsFeedController();
		}
		return s_instance;
	}

	private NewsFeedController()
	{
		m_activities = new ArrayList<Activity>();
	}

	/**
	 * Looks up each pin_id in the native layer and keeps only pins with a non-empty Id. With count
	 * 0, or no valid pins, nothing is cached and no event fires, so the next request fetches
	 * again.
	 */
	private void handlePinsForThunderMountainPostResponse(String postId, String response) throws JSONException
	{
		JSONObject pinsForPost = new JSONObject(response);

		if (pinsForPost.getInt("count") != 0)
		{
			List<PinTemplate> pins = new ArrayList<PinTemplate>();
			JSONArray pinIdList = pinsForPost.getJSONArray("data");
			
			for (int i = 0; i < pinIdList.length(); ++i)
			{
				String pinId = pinIdList.getJSONObject(i).getString("pin_id");
				PinTemplate pin = ChildDataManagerJNI.GetDetailsForPin(pinId);

				if (pin.Id != null && !pin.Id.isEmpty())
				{
					pins.add(pin);
				}
			}

			if (pins.size() > 0)
			{
				m_thunderMountainPinsByTmId.put(postId, pins);

				Map<String, String> eventData = new HashMap<String, String>();
				eventData.put("postId", postId);
				DataManager.getInstance().dispatchEvent(DataManager.EVT_PinsForThunderMountainPostReturned, eventData);
			}
		}
	}

	public void addActivities(Activity[] newActivities)
	{
		m_activities.addAll(Arrays.asList(newActivities));
	}

	public void clearActivities()
	{
		m_activities.clear();
	}

	public List<Activity> getActivities()
	{
		// A read-only view over the live list, so later add and clear calls show through it.
		return Collections.unmodifiableList(m_activities);
	}

	public Category getCategoryFilter()
	{
		return m_categoryFilter;
	}

	public List<PinTemplate> getPinsForActivity(String tmId)
	{
		// Returns null for any id with no cached pins.
		return m_thunderMountainPinsByTmId.get(tmId);
	}

	public void requestPinsForThunderMountainPost(final String postId)
	{
		if (m_thunderMountainPinsByTmId.containsKey(postId))
		{
			Map<String, String> eventData = new HashMap<String, String>();
			eventData.put("postId", postId);
			DataManager.getInstance().dispatchEvent(DataManager.EVT_PinsForThunderMountainPostReturned, eventData);
		}
		else
		{
			String requestUrl = "/pins/" + postId;
			RESTClient.getInstance().performGETRequest(RESTClient.getServerUrl(), requestUrl, new JavaCallback()
			{
				@Override
				public void run()
				{
					// A failed request or a JSON error dispatches nothing, so listeners get no
					// event.
					if (m_success)
					{
						try
						{
							handlePinsForThunderMountainPostResponse(postId, m_response);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	public void setCategoryFilter(Category categoryFilter)
	{
		m_categoryFilter = categoryFilter;
	}
}
