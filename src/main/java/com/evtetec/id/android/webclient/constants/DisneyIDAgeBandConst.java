package com.evtetec.id.android.webclient.constants;

/**
 * Constants for handling age band data
 */
public interface DisneyIDAgeBandConst {

	/** Key for an age band */
	public static final String AGE_BAND_KEY = "ageBand";
	/** Key for age band assumed */
	public static final String AGE_BAND_ASSUMED_KEY = "ageBandAssumed";
	/** Key for minimum age */
	public static final String MIN_AGE_KEY = "minAge";
	/** Key for maximum age */
	public static final String MAX_AGE_KEY = "maxAge";
	/** Key for country code */
	public static final String COUNTRY_CODE_KEY = "countryCode";
	/** Key for age band compliance */
	public static final String COMPLIANCE_KEY = "compliance";
	
	/** Adult Age Band */
	public static final String ADULT = "ADULT";
	/** Teen Age Band */
	public static final String TEEN = "TEEN";
	/** Child Age Band */
	public static final String CHILD = "CHILD";
}
