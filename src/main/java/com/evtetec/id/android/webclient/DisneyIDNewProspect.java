package com.evtetec.id.android.webclient;

import android.util.Log;

import com.evtetec.id.android.webclient.constants.DisneyIDNewProspectConst;

import org.json.JSONException;
import org.json.JSONObject;

public final class DisneyIDNewProspect implements DisneyIDNewProspectConst {
	
	/**
	 * org.json accepts the single quotes in this literal. It is used only when neither an email
	 * nor any newsletter added anything to params.
	 */
	final static String DEFAULT_PARAMS = "{'params':{'goKart':null}}";
	/**
	 * TAG: Used to identify information logging while building
	 * the new prospect request.
	 */
	private static final String TAG = DisneyIDNewProspect.class.getSimpleName();
	
	/**
	 * Builds the params for a new prospect request from an email address and/or
	 * a list of newsletters.
	 *
	 * @param email: The email of the prospect
	 * @param newsletters: The newsletters of the prospect
	 * @return params string used for calling newProspect webservice
	 */
	public static String generateProspectParams(String email, DisneyIDNewsLetter[] newsletters) {
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		if (null != email) {
			JSONObject prospect = new JSONObject();
			try {
				prospect.put("email", email);
				params.put("prospect", prospect);
			} catch (JSONException e) {
				Log.e(TAG, "Error building new prospect request with email");
			}
		}
		
		if (null != newsletters && newsletters.length > 0) {
			JSONObject goKart = new JSONObject();
			JSONObject list = new JSONObject();
			// link stays true only if no newsletter carries a choice. All-object newsletters give
			// goKart {"list":{name:data,...}}; a single choice switches the whole goKart to the
			// flat map {name:value,...}.
			boolean link = true;
			
			for (DisneyIDNewsLetter newsletter : newsletters) {
				if (newsletter.hasChoice()) {
					link = false;
				}
				
				try {
					// The value is the newsletter's JSON object or its choice string. Putting a
					// null value removes the key, so a newsletter with neither is left out, and a
					// repeated name keeps the last entry.
					list.put(newsletter.getName(), newsletter.getNewsLetter());
				} catch (JSONException e) {
					Log.e(TAG, "Error building new prospect request with news letters");
				}
			}
			
			if (link) {
				try {
					goKart.put("list", list);
				} catch (JSONException e) {
					Log.e(TAG, "Error building new prospect request with news letters");
				}
			} else {
				if (null == email) {
					Log.w(TAG, "Email was not provided when building new prospect request");
				}
				goKart = list;
			}
			
			try {
				params.put("goKart", goKart);
			} catch (JSONException e) {
				Log.e(TAG, "Error building new prospect request with news letters");
			}
		}

		// params is empty only when email is null and newsletters is null or empty.
		if (params.length() == 0) {
			try {
				params = new JSONObject(DEFAULT_PARAMS).getJSONObject("params");
			} catch (JSONException e) {
				Log.e(TAG, "Error building new prospect request with params");
			}
		}

		try {
			root.put("params", params);
		} catch (JSONException e) {
		}
		
		return root.toString();
	}
}
