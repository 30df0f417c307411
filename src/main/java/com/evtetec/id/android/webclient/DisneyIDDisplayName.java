package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDDisplayNameConst;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DisneyIDDisplayName: Object that stores data found in the <b>DisneyIDGuest</b>.
 * <br /><br />
 * Objects of this class are automatically generated and the constructor is protected.
 * The purpose of storing this data in its own class is to allow developers to easily
 * and efficiently check any data found under a DisplayName JSON object.
 *  <br /><br />
 * This class is only for data stored under the <i>displayName</i> JSON object that is
 * found under in the <i>guest</i> JSON object.
 * <br /><br />
 * If no data is needed, no objects of this class should be created.
 */
public final class DisneyIDDisplayName implements DisneyIDDisplayNameConst {

	/**
	 * <b>DisneyIDGuest</b> JSON object.
	 * <br /><br />
	 * This is used to check for any DisplayName information after a
	 * successfully created or logged in SWID.
	 */
	private final JSONObject guest;
	/**
	 * <b>DisneyIDGuest</b> displayName JSON object.
	 * <br /><br />
	 * This is used to check for any DisplayName information after a
	 * successfully created or logged in SWID.
	 */
	private final JSONObject displayName;
	
	/**
	 * These three keys form the nested path raw.result.details read only by getRawResultDetails.
	 */
	private static final String RAW_KEY = "raw";
	private static final String RESULT_KEY = "result";
	private static final String DETAILS_KEY = "details";
	
	/**
	 * DisneyIDDisplayName: Constructor for creating DisneyIDDisplayName objects.
	 * <br /><br />
	 * This method is always used by the <b>DisneyIDGuest</b> class to keep track
	 * of any displayName information that they carry.
	 * @param guest Object found in the <b>DisneyIDGuest</b> to set as guest.
	 */
	protected DisneyIDDisplayName(JSONObject guest) {
		this.guest = guest;
		// The displayName reference is looked up once here and kept; it is null when guest is null
		// or has no object under "displayName", and every getter below reads from it.
		this.displayName = getDisplayNameJSON();
	}

	/**
	 * displayNameCreated: Checks to see if the guest has created a DisplayName.
	 * <br /><br />
	 * The value is read from the root of the <i>guest</i> JSON object when it is
	 * present there, otherwise from the <i>displayName</i> JSON object.
	 * <br /><br />
	 * <i>Example of a response where the root contains the boolean value.</i><br />
<pre> {
    "displayName": "...",
    ...
    <b>"displayNameCreated" : true</b>,
    ...
}</pre>
	 * @return boolean value for whether or not the guest has created
	 * an DisplayName.
	 */
	public boolean displayNameCreated() {
		boolean result = false;
		try {
			// Check to make sure there is a valid guest to use
			if(this.guest != null) {
				// Check to see if the guest has a boolean for displayNameCreated
				if(!this.guest.isNull("displayNameCreated")) {
					// A non-boolean value (other than the strings "true"/"false") makes getBoolean
					// throw, which lands in the catch below and yields false.
					result = this.guest.getBoolean("displayNameCreated");
				} else {
					// this.displayName may be null here when the guest has no displayName object.
					result = DisneyIDUtils.getBoolean(this.displayName, "displayNameCreated");
				}
			}
		} catch (JSONException e) {
			result = false; // Should not happen but here to stop strict warnings
		}
		// Stays false when guest is null or the value cannot be read as a boolean.
		return result; // Default invalid value
	}
	
	/**
	 * displayNameEnabled: Checks to see if the displayName is enabled.
	 * <br /><br />
	 * This value will be true or false depending on information returned
	 * from the webservice in the <i>displayName</i> JSON object.
	 * @return boolean value for whether or not the
	 * DisplayName feature is enabled.
	 */
	public boolean displayNameEnabled() {
		return DisneyIDUtils.getBoolean(this.displayName, "enabled");
	}
	
	/**
	 * getDisplayName: Gets the DisplayName value.
	 * @return <b>String</b> object representing the guest's DisplayName.
	 */
	public String getDisplayName() {
		return DisneyIDUtils.getString(this.displayName, "displayName");
	}
	
	/**
	 * getDisplayNameJSON: Gets the DisplayName JSON data object, which
	 * is found in the <i>guest</i> JSON object.
	 * @return <b>JSONObject</b> object representing the guest's DisplayName.
	 * If unavailable, returns null. 
	 */
	public JSONObject getDisplayNameJSON() {
		// Checking has() first makes a missing key return null without an exception; a key whose
		// value is not an object throws and also returns null.
		if((this.guest != null) && this.guest.has("displayName")) {
			try {
				return this.guest.getJSONObject("displayName");
			} catch (JSONException e) {
				/* JSON data not found, ignore */
			}
		}
		return null;
	}

	/**
	 * getEtag: Gets the DisplayName eTag value.
	 * @return <b>String</b> object representing the guest's DisplayName eTag.
	 */
	public String getEtag() {
		return DisneyIDUtils.getString(this.displayName, "eTag");
	}
	
	/**
	 * getGenerationPrefix: Gets the DisplayName generationPrefix value.
	 * @return <b>String</b> object representing the guest's DisplayName generationPrefix.
	 */
	public String getGenerationPrefix() {
		return DisneyIDUtils.getString(this.displayName, "generationPrefix");
	}
	
	/**
	 * getNamespace: Gets the DisplayName namespace value.
	 * @return <b>String</b> object representing the guest's DisplayName namespace.
	 */
	public String getNamespace() {
		return DisneyIDUtils.getString(this.displayName, "namespace");
	}
	
	/**
	 * getProposedDisplayName: Gets the DisplayName proposedDisplayName value.
	 * @return <b>String</b> object representing the guest's DisplayName proposedDisplayName.
	 */
	public String getProposedDisplayName() {
		return DisneyIDUtils.getString(this.displayName, "proposedDisplayName");
	}
	
	/**
	 * getProposedStatus: Gets the DisplayName proposedStatus value.
	 * @return <b>String</b> object representing the guest's DisplayName proposedStatus.
	 */
	public String getProposedStatus() {
		return DisneyIDUtils.getString(this.displayName, "proposedStatus");
	}
	
	/**
	 * getRawResultDetails: Gets the DisplayName raw.result.details JSONArray data object.
	 * <br /><br />
	 * This method will return a JSONArray object representing the value
	 * found in the <i>details</i> element within the <i>result</i> JSON object found
	 * in the <i>raw</i> JSON object from the DisplayName JSON object.
	 * @return <b>JSONArray</b> object representing data stored at the <i>raw.result.details</i>
	 * values in the object. If this data or the <i>raw</i> object is unavailable, this will
	 * return null.
	 */
	public JSONArray getRawResultDetails() {
		if (this.displayName != null) {
			// Any missing level or wrong type along raw, result, details throws and gives null,
			// e.g. raw present but without result.
			try {
				// Get the raw JSON object
				JSONObject rawObj = this.displayName.getJSONObject(RAW_KEY);
				// Get the result JSON object within raw
				JSONObject resultObj = rawObj.getJSONObject(RESULT_KEY);
				// Get the details JSONArray  within result
				JSONArray details = resultObj.getJSONArray(DETAILS_KEY);
				return details;
			} catch (JSONException e) {
				/* JSON data not found, ignore */
			}
		}
		
		// Return null if data is not available
		return null;
	}
	
	/**
	 * getSWID: Gets the DisplayName swid value.
	 * @return <b>String</b> object representing the guest's DisplayName SWID.
	 */
	public String getSWID() {
		return DisneyIDUtils.getString(this.displayName, "swid");
	}
	
	/**
	 * hasDisplayName: Checks to see if there is an existing DisplayName object.
	 * <br /><br />
	 * User should check to see if there is a JSON object at displayName before
	 * attempting to process any more information.
	 * @return boolean value for whether or not there is stored data found
	 * at the displayName JSON object level.
	 */
	public boolean hasDisplayName() {
		// True whenever the key exists, even if its value is not an object; in that case
		// getDisplayNameJSON still returns null and the getters get no data.
		return ((this.guest != null) && this.guest.has("displayName"));
	}
	
	/**
	 * isOk: Checks to see if there were any errors in the DisplayName
	 * information retrieved from the webservice.
	 * @return boolean value for whether or not there was an error
	 * retrieving DisplayName data.
	 */
	public boolean isOk() {
		return DisneyIDUtils.getBoolean(this.displayName, "isOk");
	}
}
