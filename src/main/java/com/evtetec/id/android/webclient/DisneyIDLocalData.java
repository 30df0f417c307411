/*
 * Parses a JSON request that names one or more cookies, plus an optional callback, into a
 * name-to-value map, and formats those values back into a response string. The constructor fills
 * the map. Callers then read it through getCookies or overwrite it through setCookie, so
 * formatResponse reflects the values that were set last.
 */
package com.evtetec.id.android.webclient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DisneyIDLocalData {
	
	private static final String COOKIE_NAME = "cookieName";
	private static final String COOKIE_VALUE = "cookieValue";
	private static final String OPT_CALLBACK = "optCallback";
	
	/**
	 * The parsed request. It is read only inside the constructor.
	 */
	private JSONObject json;
	private HashMap<String , String> cookies;
	private String callback;
	
	DisneyIDLocalData(String data) throws LocalDataException {
		try {
			json = new JSONObject(data);
		} catch (Exception e) {
			throw new LocalDataException();
		}
		
		// Parse the JSON and set the relevant data
		
		if (json.isNull(COOKIE_NAME)) {
			// A missing or null cookieName rejects the whole request, so a constructed object
			// always has a non-null cookies map.
			throw new LocalDataException(COOKIE_NAME + " is null");
		} else {
			cookies = new HashMap<String , String>();
			
			try {
				Object oCookieName = json.get(COOKIE_NAME);
				
				// A string names a single cookie, whose value comes from cookieValue or is the
				// empty string when that key is missing or null.
				if (oCookieName instanceof String) {
					String cookieName = (String) oCookieName;
					
					if (!json.isNull(COOKIE_VALUE)) {
						cookies.put(cookieName, json.getString(COOKIE_VALUE));
					} else {
						cookies.put(cookieName, "");
					}
				} else {
					// Otherwise cookieName is read as an object whose keys are cookie names and
					// whose values are their initial values, with null becoming the empty string.
					JSONObject jsonCookies = (JSONObject) oCookieName;
					
					Iterator<String> iter = jsonCookies.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						
						if (!jsonCookies.isNull(key)) {
							cookies.put(key, jsonCookies.getString(key));
						} else {
							cookies.put(key, "");
						}
					}
				}
			} catch (JSONException e) {
				throw new LocalDataException();
			}
		}
		
		// Check to see if there is an optCallback
		if (!json.isNull(OPT_CALLBACK)) {
			// The callback is optional; a value that can't be read as a string leaves it null,
			// which hasCallback reports as absent.
			try {
				callback = json.getString(OPT_CALLBACK);
			} catch (JSONException e) {
			}
		}
	}
	
	String formatResponse() {
		String result = null;
		
		Iterator<Map.Entry<String, String>> iter = cookies.entrySet().iterator();
		
		// Exactly one cookie gives a bare value: 42 stays 42 while abc becomes "abc" with quotes.
		// Zero or several cookies take the object branch, so an empty map yields {}.
		if (cookies.size() == 1) {
			if (iter.hasNext()) {
				result = iter.next().getValue();
				
				if (!DisneyIDUtils.isNumeric(result)) {
					result = JSONObject.quote(result);
				}
			}
		} else {
			// Building from the map first stores every value as a string, and the loop then
			// overwrites numeric ones; for example a=1.5, b=7, c=x gives {"a":1.5,"b":7,"c":"x"}.
			JSONObject json = new JSONObject(cookies);
			
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				
				String value = entry.getValue();
				
				try {
					if (DisneyIDUtils.isNumeric(value)) {
						if (value.contains(".")) {
							json.put(entry.getKey(), Double.parseDouble(value));
						} else {
							json.put(entry.getKey(), Long.parseLong(value));
						}
					} else {
						json.put(entry.getKey(), value);
					}
				} catch (JSONException e) {
				}
			}
			
			result = json.toString();
		}
		
		return result;
	}
	
	String getCallback() {
		return callback;
	}
	
	HashMap<String, String> getCookies() {
		return cookies;
	}
	
	boolean hasCallback() {
		return !DisneyIDUtils.isNullOrEmpty(callback);
	}
	
	void setCookie(String name, String value) {
		cookies.put(name, value);
	}

	class LocalDataException extends Exception {
		
		private static final long serialVersionUID = 1L;
		private static final String DEFAULT_MESSAGE = "Invalid DisneyIDLocalData object";
		
		public LocalDataException() {
			super(DEFAULT_MESSAGE);
		}
		
		public LocalDataException(String message) {
			super(message);
		}
	}
}
