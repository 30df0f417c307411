package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDNRTConst;

import org.json.JSONObject;

/**
 * DisneyIDNRT: Object that stores data found in the <b>DisneyIDGuest</b>.
 * <br /><br />
 * Objects of this class are automatically generated and the constructor is protected.
 * The purpose of storing this data in its own class is to allow developers to easily
 * and efficiently check any data found under a NRT JSON object.
 *  <br /><br />
 * This class is only for data stored under the <i>nrt</i> JSON object that is
 * found under in the <i>guest</i> JSON object.
 * <br /><br />
 * If no data is needed, no objects of this class should be created.
 */
public final class DisneyIDNRT implements DisneyIDNRTConst {

	/**
	 * NRT JSON Object to be used in the processing of NRT
	 * data. 
	 */
	private final JSONObject nrt;
	
	/**
	 * DisneyIDNRT: Constructor for creating DisneyIDNRT objects.
	 * <br /><br />
	 * This method is used by the <b>DisneyIDGuest</b> class to keep track
	 * of any NRT information that it carries.
	 * @param nrtObj NRT JSONObject to set as this data.
	 */
	protected DisneyIDNRT(JSONObject nrtObj) {
		// nrtObj is null when the guest has no nrt object, and every getter passes it on to
		// DisneyIDUtils unchanged.
		this.nrt = nrtObj;
	}
	
	/**
	 * getClickback: Gets the NRT clickback variable.
	 * @return String representation of the clickback.
	 */
	public String getClickback() {
		// Use hasClickback to tell a missing clickback apart from an empty one.
		return DisneyIDUtils.getString(this.nrt, "clickback");
	}
	
	/**
	 * getCreationTime: Gets the NRT Creation Time variable.
	 * @return String value of Creation Time.
	 */
	public String getCreationTime() {
		// creationTime is returned as a String here; callers that need a number must convert it
		// themselves.
		return DisneyIDUtils.getString(this.nrt, "creationTime");
	}
	
	/**
	 * getEmail: Gets the NRT email variable.
	 * @return String representation of the email.
	 */
	public String getEmail() {
		return DisneyIDUtils.getString(this.nrt, "email");
	}
	
	/**
	 * getNRTJSON: Return the NRTJSON.
	 * <br /><br />
	 * The NRT JSON is what is used throughout
	 * the class to parse through data.
	 * @return JSONObject representation of the NRT data.
	 */
	public JSONObject getNRTJSON() {
		// Returns the held object itself rather than a copy, so changes the caller makes are seen
		// by this instance.
		return this.nrt;
	}
	
	/**
	 * getSWID: Gets the NRT SWID variable.
	 * @return String representation of the SWID.
	 */
	public String getSWID() {
		return DisneyIDUtils.getString(this.nrt, "swid");
	}
	
	/**
	 * getStatus: Gets the NRT Status variable.
	 * @return String value of Status.
	 */
	public String getStatus() {
		return DisneyIDUtils.getString(this.nrt, "status");
	}
	
	/**
	 * hasClickback: Checks for a clickback in NRT.
	 * @return boolean value of whether the
	 * clickback exists.
	 */
	public boolean hasClickback() {
		return DisneyIDUtils.hasKey(this.nrt, "clickback");
	}
	
	/**
	 * hasCreationTime: Checks for a creationTime in NRT.
	 * @return boolean value of whether the
	 * creationTime exists.
	 */
	public boolean hasCreationTime() {
		// Checks only for the key; it does not check the value's type or format.
		return DisneyIDUtils.hasKey(this.nrt, "creationTime");
	}
	
	/**
	 * hasEmail: Checks for a Email in NRT.
	 * @return boolean value of whether the
	 * Email exists.
	 */
	public boolean hasEmail() {
		return DisneyIDUtils.hasKey(this.nrt, "email");
	}
	
	/**
	 * hasSWID: Checks for a SWID in NRT.
	 * @return boolean value of whether the
	 * SWID exists.
	 */
	public boolean hasSWID() {
		return DisneyIDUtils.hasKey(this.nrt, "swid");
	}
	
	/**
	 * hasStatus: Checks for a status in NRT.
	 * @return boolean value of whether the
	 * status exists.
	 */
	public boolean hasStatus() {
		return DisneyIDUtils.hasKey(this.nrt, "status");
	}
}
