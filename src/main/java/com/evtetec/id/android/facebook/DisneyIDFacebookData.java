/*
 * Maps a Facebook Graph user into the shared external-profile fields, tagged with the Facebook
 * namespace, and rewrites birthdays from slash form to dash form before storing them as profile
 * data.
 */
package com.evtetec.id.android.facebook;

import com.evtetec.id.android.external.DisneyIDExternalData;
import com.evtetec.id.android.webclient.constants.DisneyIDGenderConst;
import com.facebook.model.GraphUser;

public class DisneyIDFacebookData extends DisneyIDExternalData {

	public DisneyIDFacebookData() {
		super();
		setNamespace(DisneyIDFacebookExternal.FACEBOOK_NAMESPACE);
	}

	@Override
	public void parseSocialData(Object response) {
		// A null response leaves every field unchanged; a non-null value of another type throws
		// ClassCastException at this cast.
		GraphUser user = (GraphUser) response;

		if (user != null) {
			setAccountName((String) user.getProperty("email"));
			setEmail((String) user.getProperty("email"));
			setExternalId(user.getId());
			setDateOfBirth(user.getBirthday());
			setFirstName(user.getFirstName());
			setMiddleName(user.getMiddleName());
			setLastName(user.getLastName());
			setDisplayName(user.getUsername());

			String gender = (String) user.getProperty("gender");
			// Male is matched ignoring case, female only in exact lowercase; null or any other
			// value becomes UNKNOWN.
			if ((gender != null) && gender.equalsIgnoreCase("male")) {
				setGender(DisneyIDGenderConst.MALE);
			} else if ((gender != null) && gender.equals("female")) {
				setGender(DisneyIDGenderConst.FEMALE);
			} else {
				setGender(DisneyIDGenderConst.UNKNOWN);
			}
		}
	}

	@Override
	public void setDateOfBirth(String dateOfBirth) {
		// Null, empty and slash-free values are stored unchanged. For example 07/04/1990 splits
		// into three tokens and becomes 1990-07-04, while 07/04 yields two tokens and stores
		// nothing.
		if ((dateOfBirth == null) || (dateOfBirth.length() == 0) || !dateOfBirth.contains("/")) {
			setProfileData("dateOfBirth", dateOfBirth);
		} else {
			// MM/DD/YYYY -> YYYY-MM-DD
			String tokens[] = dateOfBirth.split("/");
			if (tokens.length == 3) {
				setProfileData("dateOfBirth", tokens[2] + "-" + tokens[0] + "-" + tokens[1]);
			}
		}
	}
}
