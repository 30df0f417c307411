package com.evtetec.id.android.webclient.constants;

/**
 * Contsants For Handling IDAL Profile Data
 */
public interface DisneyIDProfileConst {

	//=======================
	// PUBLIC JSON FEILD KEYS
	//=======================

	/** Key for Profile Object */
	public static final String PROFILE_KEY = "profile";
	/** Key for Assumed Band Object*/
	public static final String AGE_BAND_ASSUMED = "ageBandAssumed";
	/** Key for Reference ID */
	public static final String REFERENCE_ID = "referenceId";
	/** Key for First Name */
	public static final String FIRST_NAME_KEY = "firstName";
	/** Key for Middle Name */
	public static final String MIDDLE_NAME_KEY = "middleName";
	/** Key for Last Name */
	public static final String LAST_NAME_KEY = "lastName";
	/** Key for Generational Suffix */
	public static final String SUFFIX_KEY = "suffix";
	/** Key for Prefix */
	public static final String PREFIX_KEY = "prefix";
	/** Key for Language Preference */
	public static final String LANGUAGE_PREFERENCE_KEY = "languagePreference";
	/** Key for Age Band */
	public static final String AGE_BAND_KEY = "ageBand";
	/** Key for gender */
	public static final String GENDER_KEY = "gender";
	/** Key for Username */
	public static final String USERNAME_KEY = "username";
	/** Key for Password */
	public static final String PASSWORD_KEY = "password";
	/** Key for Date of Birth */
	public static final String DATE_OF_BIRTH_KEY = "dateOfBirth";
	/** Key for Registration Date */
	public static final String REGISTRATION_DATE_KEY = "registrationDate";
	/** Key for Email */
	public static final String EMAIL_KEY = "email";
	/** Key for Email verification value*/
	public static final String EMAIL_VERIFIED_KEY = "emailVerified";
	/** Key for Swid */
	public static final String SWID_KEY = "swid";
	/** Key for Detected Country Code */
	public static final String COUNTRY_CODE_DETECTED_KEY = "countryCodeDetected";
	/** Key for Region */
	public static final String REGION_KEY = "region";
	/** Key for ETag */
	public static final String ETAG_KEY = "eTag";
	/** Key for Parent's Email Address */
	public static final String PARENT_EMAIL_KEY = "parentEmail";
	/** Key for Parent's Email Verification Value */
	public static final String PARENT_EMAIL_VERIFIED = "parentEmailVerified";
	/** Key for Addresses */
	public static final String ADDRESSES_KEY = "addresses";
	/** Key for Phone */
	public static final String PHONES_KEY = "phones";
}
