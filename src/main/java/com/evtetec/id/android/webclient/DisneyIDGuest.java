package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDGuestConst;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DisneyIDGuest: A guest <i>singleton</i>  object that holds all of your guest's
 * information to be used.
 */
public final class DisneyIDGuest implements DisneyIDGuestConst {
	
	/**
	 * DisneyIDGuest - Singleton instance object for DisneyIDGuest.
	 */
	private static DisneyIDGuest instance = null;

	/**
	 * GuestException: Exception that is thrown by the DisneyIDGuest object when attempting
	 * to update a DisneyIDGuest if the data provided is invalid.
	 */
	public class GuestException extends Exception {
		
		private static final long serialVersionUID = 1L;
		private static final String DEFAULT_MESSAGE = "Invalid DisneyIDGuest object";
		
		/**
		 * This is an inner (non-static) class, so constructing it requires an enclosing
		 * DisneyIDGuest instance.
		 */
		public GuestException() {
			super(DEFAULT_MESSAGE);
		}
	}

	/**
	 * guest: JSONObject representing all of the guest information sent from the
	 * backend that holds all of the object data.
	 */
	private static JSONObject guest;
	
	/**
	 * DisneyIDGuest: The constructor for the guest singleton is package-private.
	 * <br /><br />
	 * Users should always access the singleton DisneyIDGuest via the static
	 * getInstance() method.
	 */
	DisneyIDGuest() {
	}
	
	/**
	 * getInstance: Will return the singleton DisneyIDGuest instance.
	 * <br /><br />
	 * The DisneyIDGuest carries all of the information available from the
	 * webservice and allows the developer to easily check for any thing
	 * needed or requested.
	 * @return DisneyIDGuest DisneyIDGuest object.
	 */
	public static DisneyIDGuest getInstance() {
		if(instance == null) {
			instance = new DisneyIDGuest();
		}
		return instance;
	}
	
	/**
	 * validGuestJSON: Will check a string to see if that data is valid JSON that can
	 * build a guest object.
	 * @param  jsonStr String data to check.
	 * @return boolean value representing if the String is valid guest JSON.
	 */
	protected static boolean validGuestJSON(String jsonStr) {
		boolean result = false;
		if(!DisneyIDUtils.isNullOrEmpty(jsonStr)) {
			// Try to make a JSONObject to check
			JSONObject json;
			try {
				// The string is parsed here only to validate it; update parses it again to store
				// the result.
				json = new JSONObject(jsonStr);
				// Delegates to the JSONObject overload, so a string is accepted only if it yields
				// a non-empty object with a token key.
				result = validGuestJSON(json);
			} catch (JSONException e) {
				return result;
			}
		}
		
		// Finish checking
		return result;
	}
	
	/**
	 * validGuestJSON: Will check a JSONObject to see if that data is valid that can
	 * build a guest object.
	 * @param  jsonObj JSONObject data to check.
	 * @return boolean value representing if the JSONObject is valid guest JSON.
	 */
	protected static boolean validGuestJSON(JSONObject jsonObj) {
		// Null and empty check
		if(DisneyIDUtils.isNullOrEmpty(jsonObj)) {
			return false;
		}
		
		// Check for a guestToken
		if(!DisneyIDUtils.hasKey(jsonObj, "token")) {
			return false;
		}
		
		// Return true after conditions are passed successfully
		else
		{
			return true;
		}
	}
	
	/**
	 * clear: Clears the data inside the guest object.
	 * <br /><br />
	 * This method does not delete the singleton itself but removes the guest
	 * JSON data held within the object.
	 */
	public void clear() {
		// guest is a static field, so clearing it empties the data seen through every
		// DisneyIDGuest instance, not only the singleton.
		guest = null;
	}
	
	/**
	 * getDisplayName: Gets the DisneyIDDisplayName object used to hold all
	 * of the relevant data.
	 * @return DisneyIDDisplayName object holding all relevant DisplayName
	 * data from the <b>DisneyIDGuest</b>.
	 */
	protected DisneyIDDisplayName getDisplayName() {
		// A new wrapper is built on each call and holds the guest object current at that moment; a
		// wrapper created before a later update keeps reading the earlier data.
		return new DisneyIDDisplayName(guest);
	}
	
	/**
	 * getDisplayNameCreated: Checks to see if the guest has created a displayName.
	 * @return boolean value for whether or not the guest has created
	 * an displayName.
	 */
	protected boolean getDisplayNameCreated() {
		// Reads only the root key, unlike DisneyIDDisplayName.displayNameCreated, which also falls
		// back to the nested displayName object.
		return DisneyIDUtils.getBoolean(guest, "displayNameCreated");
	}
	
	/**
	 * getFieldsRequired: Checks to see whether fields are required.
	 * @return boolean value of the <i>fieldsRequired</i> flag of the guest.
	 */
	protected boolean getFieldsRequired() {
		return DisneyIDUtils.getBoolean(guest, "fieldsRequired");
	}

	/**
	 * getGuestJSON: Gets the JSONObject object used to create
	 * the guest data.
	 * <br /><br />
	 * @return JSONObject object holding all guest data.
	 */
	public JSONObject getGuestJSON() {
		// Returns the stored object itself; after update(JSONObject) this is the very object the
		// caller passed in.
		return guest;
	}
	
	/**
	 * getLegalDocumentsRequired: Checks to see whether legal documents are required.
	 * @return boolean value of the <i>legalDocumentsRequired</i> flag of the guest.
	 */
	protected boolean getLegalDocumentsRequired() {
		return DisneyIDUtils.getBoolean(guest, "legalDocumentsRequired");
	}
	
	/**
	 * getMarketingListsRequired: Checks to see whether marketing lists are required.
	 * @return boolean value of the <i>marketingListsRequired</i> flag of the guest.
	 */
	protected boolean getMarketingListsRequired() {
		return DisneyIDUtils.getBoolean(guest, "marketingListsRequired");
	}
	
	/**
	 * getNRT: Returns a DisneyIDNRT object representing all of the NRT data.
	 * <br /><br />
	 * This method will create a new DisneyIDNRT object for the user and serve
	 * as a wrapper for the guest object that only deals with NRT data.
	 * @return DisneyIDNRT object representing NRT-specific data.
	 */
	protected DisneyIDNRT getNRT() {
		// When there is no nrt key the wrapper is built around null.
		return new DisneyIDNRT(this.getNRTJSON());
	}
	
	/**
	 * getNRTJSON: Returns a JSONObject object representing the guest NRT Data.
	 * <br /><br />
	 * <b>Note:</b> If the <i>nrt</i> key is not found in
	 * the guest data, NULL will be returned and should be checked before using.
	 * @see DisneyIDGuest#hasNRT()
	 * @return JSONObject object holding the NRT information if available,
	 * otherwise NULL will be returned.
	 */
	protected JSONObject getNRTJSON() {
		try {
			if(this.hasNRT()) {
				// hasNRT is checked first so a missing key returns null without an exception; a
				// non-object value throws and also returns null.
				return guest.getJSONObject("nrt");
			}
		} catch (JSONException e) {
			/* JSON data not found, ignore */
		}
		return null;
	}
	
	/**
	 * getProfile: Returns a DisneyIDProfile object representing all of the Profile
	 * data. <br /><br />
	 * This method will create a new  DisneyIDProfile object for the user and serve
	 * as a wrapper for the guest object that only deals with Profile data.
	 * @see DisneyIDProfile
	 * @return DisneyIDProfile object representing Profile-specific data.
	 */
	protected DisneyIDProfile getProfile() {
		return new DisneyIDProfile(getProfileJSON());
	}
	
	/**
	 * getProfileFieldsRequired: Returns a JSONArray object representing the guest Profile Fields Required.
	 * @return JSONArray object holding the profileFieldsRequired information if available,
	 * otherwise NULL will be returned.
	 */
	protected JSONArray getProfileFieldsRequired() {
		// The hasGuest guard is needed because guest is null before any update and after clear.
		if(hasGuest()) {
			try {
				// A value that is not an array, such as the boolean form, returns null here;
				// profileFieldsRequired reads that form.
				return guest.getJSONArray("profileFieldsRequired");
			} catch (JSONException e) {
			}
		}
		return null;
	}
	
	/**
	 * getProfileJSON: Returns a JSONObject object representing the guest Profile Data.
	 * <br /><br />
	 * <b>Note:</b> If the <i>profile</i> key is not found in
	 * the guest data, NULL will be returned and should be checked before using.
	 * @see DisneyIDGuest#hasProfile()
	 * @return JSONObject object holding the Profile information if available,
	 * otherwise NULL will be returned.
	 */
	protected JSONObject getProfileJSON() {
		// A profile value that is not an object throws and falls through to null.
		if(hasProfile()) {
			try {
				return guest.getJSONObject("profile");
			} catch (JSONException e) {
			}
		}
		return null;
	}
	
	/**
	 * getToken: Returns a DisneyIDToken object representing all of the Token
	 * data. <br /><br />
	 * This method will create a new  DisneyIDToken object for the user and serve
	 * as a wrapper for the guest object that only deals with Token data.
	 * @return DisneyIDToken object representing Token-specific data.
	 */
	protected DisneyIDToken getToken() {
		return new DisneyIDToken(this.getTokenJSON());
	}
	
	/**
	 * getTokenJSON: Returns a JSONObject object representing the guest Token Data.
	 * <br /><br />
	 * <b>Note:</b> If the <i>token</i> key is not found in
	 * the guest data, NULL will be returned and should be checked before using.
	 * @return JSONObject object holding the Token information if available,
	 * otherwise NULL will be returned.
	 */
	protected JSONObject getTokenJSON() {
		try {
			if(this.hasToken()) {
				// A token key whose value is not an object throws and falls through to null.
				return guest.getJSONObject("token");
			}
		} catch (JSONException e) {
			/* JSON data not found, ignore */
		}
		return null;
	}
	
	/**
	 * hasDisplayName: Checks to see if there is an existing DisplayName object.
	 * @return boolean value for whether or not there is a displayName key
	 * at the root of the guest JSON object.
	 */
	protected boolean hasDisplayName() {
		return DisneyIDUtils.hasKey(guest, "displayName");
	}
	
	/**
	 * hasGuest: Checks to see if there is a valid guest object available.
	 * <br /><br />
	 * User should check to see if there is a guest object before attempting
	 * to process any more information.
	 * @return boolean value for whether or not there is a non-empty and
	 * non-null JSONObject for guest data holding data.
	 */
	public boolean hasGuest() {
		// False before the first successful update and after clear.
		return !DisneyIDUtils.isNullOrEmpty(guest);
	}
	
	/**
	 * hasNRT: Checks to see if there is an NRT object.
	 * @return boolean value for whether or not there is an NRT key
	 * found in the JSON object.
	 */
	protected boolean hasNRT() {
		return DisneyIDUtils.hasKey(guest, "nrt");
	}
	
	/**
	 * hasProfile: Checks to see if there is a Profile JSON object.
	 * @return boolean value for whether or not there is a profile key
	 * found in the JSON object.
	 */
	protected boolean hasProfile() {
		if(DisneyIDUtils.hasKey(guest, "profile")) {
			return true;
		}
		return false;
	}
	
	/**
	 * hasToken: Checks to see if there is a Token JSON object.
	 * @return boolean value for whether or not there is a token key
	 * found in the JSON object.
	 */
	protected boolean hasToken() {
		return DisneyIDUtils.hasKey(guest, "token");
	}

	/**
	 * loginAuthorized: Checks to see if the effective guest is authorized for login
	 * or not.
	 * @return boolean value of the <i>loginAuthorized</i> flag of the guest.
	 */
	protected boolean loginAuthorized() {
		return DisneyIDUtils.getBoolean(guest, "loginAuthorized");
	}
	
	/**
	 * profileFieldsRequired: Checks to see whether any profile fields are required or not.
	 * <br /><br />
	 * The value may be a non-empty array of fields or a boolean flag.
	 * @return boolean value for whether or not profile fields are required.
	 */
	protected boolean profileFieldsRequired() {
		boolean result = false;
		if (hasGuest()) {
			try {
				// The array form is tried first: a non-empty array gives true, and an empty array
				// gives false without the boolean being tried. A non-array value throws and the
				// boolean form is read instead. Examples: ["email"] → true, [] → false, true →
				// true, missing → false.
				if (guest.getJSONArray("profileFieldsRequired").length() > 0) {
					result = true;
				}
			} catch (JSONException e) {
				try {
					result = guest.getBoolean("profileFieldsRequired");
				} catch (JSONException ex) {
					// ignore error
				}
			}
		}
		return result;
	}
	
	/**
	 * secondsUntilTokenExpiration: Gets the seconds until the token expiration.
	 * @return long: The number of seconds until token expiration, or 0 if the
	 * token data is unavailable.
	 */
	public long secondsUntilTokenExpiration() {
		long expires = 0L;
		
		if (hasGuest() && hasToken() && getToken().hasCreationTime() && getToken().hasTTL()) {
			// creationTime and TTL are treated as seconds, matching the current time converted
			// from milliseconds. Example: created 1000, TTL 3600, now 4000 → 600. The result is
			// not clamped, so it turns negative after expiry: now 5000 → -400.
			expires = (long)getToken().getCreationTime() + getToken().getTTL() - (System.currentTimeMillis() / 1000L);
		}
		
		return expires;
	}
	
	/**
	 * update: Updates the DisneyIDGuest data contained in the singleton object.
	 * <br /><br />
	 * This allows users to refresh or recreate a guest object that may have been previously
	 * cleared via calls to the {@link #clear()} method.
	 * @param data String representation of the DisneyIDGuest.
	 */
	public void update(String data) throws GuestException {
		// Both a failed validation and a failed parse throw GuestException, and the previously
		// stored guest is left unchanged.
		if(validGuestJSON(data)) {
			try {
				guest = new JSONObject(data);
			} catch (JSONException e) {
				throw new GuestException();
			}
		} else {
			throw new GuestException();
		}
	}
	
	
	/**
	 * update: Updates the DisneyIDGuest data contained in the singleton object.
	 * <br /><br />
	 * This allows users to refresh or recreate a guest object that may have been previously
	 * cleared via calls to the {@link #clear()} method.
	 * @param data JSONObject representation of the DisneyIDGuest.
	 */
	public void update(JSONObject data) throws GuestException {
		if(validGuestJSON(data)) {
			// Stores the caller's object by reference, so later changes the caller makes to it
			// show up in the guest data.
			guest = data;
		} else {
			throw new GuestException();
		}
	}
}
