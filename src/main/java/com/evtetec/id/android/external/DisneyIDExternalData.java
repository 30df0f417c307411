package com.evtetec.id.android.external;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A provider's user: the ids and token sent to the page, and the profile fields kept in a JSON
 * object under the guest profile's key names.
 */
public abstract class DisneyIDExternalData {

	private String namespace;
	private String accountName;
	private String email;
	private String externalId;
	private String externalToken;
	private final JSONObject profile = new JSONObject();

	public DisneyIDExternalData() {
	}

	public abstract void parseSocialData(Object response);

	/**
	 * Stores one profile field; a null value removes it.
	 */
	protected void setProfileData(String key, String value) {
		try {
			profile.put(key, value);
		} catch (JSONException e) {
			// Only a null key throws, and the keys are fixed names.
		}
	}

	public JSONObject getProfileJSON() {
		return profile;
	}

	public String getNamespace() { return namespace; }

	public void setNamespace(String namespace) { this.namespace = namespace; }

	public String getAccountName() { return accountName; }

	public void setAccountName(String accountName) { this.accountName = accountName; }

	public String getEmail() { return email; }

	public void setEmail(String email) {
		this.email = email;
		setProfileData("email", email);
	}

	public String getExternalId() { return externalId; }

	public void setExternalId(String externalId) { this.externalId = externalId; }

	public String getExternalToken() { return externalToken; }

	public void setExternalToken(String externalToken) { this.externalToken = externalToken; }

	public void setDateOfBirth(String dateOfBirth) { setProfileData("dateOfBirth", dateOfBirth); }

	public void setFirstName(String firstName) { setProfileData("firstName", firstName); }

	public void setMiddleName(String middleName) { setProfileData("middleName", middleName); }

	public void setLastName(String lastName) { setProfileData("lastName", lastName); }

	public void setDisplayName(String displayName) { setProfileData("displayName", displayName); }

	public void setGender(String gender) { setProfileData("gender", gender); }
}
