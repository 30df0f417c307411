package com.evtetec.id.android.webclient.constants;

/**
 * Contstants for handling Gender Data
 */
public interface DisneyIDGenderConst {
	
	/** Key for user's gender */
	public static final String GENDER_KEY = "gender";
	
	/** Value representing a male user */
	public static final String MALE = "1";
	/** Value representing a female user */
	public static final String FEMALE = "2";
	/** Value representing a non-valid gender */
	public static final String UNKNOWN = "0";
	/** Value representing a NOT APPLICABLE GENDER */
	public static final String NOT_APPLICABLE = "9";
	
	/** Name for non-valid gender */
	public static final String UNKOWN_NAME = "";
	/** Name for male gender */
	public static final String MALE_NAME = "Male";
	/** Name for female gender */
	public static final String FEMALE_NAME = "Female";
	/** Name for a NOT APPLICABLE GENDER */
	public static final String NOT_APPLICABLE_NAME = "N/A";

}
