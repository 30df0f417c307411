package com.evtetec.id.android.webclient.constants;

/**
 * Constants for handling IDAL NRT Data
 */
public interface DisneyIDNRTConst {

	/** Key for the NRT object */
	public static final String NRT_KEY = "nrt";
	/** Key for the swid */
	public static final String SWID_KEY = "swid";
	/** Key for the creation time */
	public static final String CREATION_TIME_KEY = "creationTime";
	/** Key for the clickback */
	public static final String CLICKBACK_KEY = "clickback";
	/** Key for the email address */
	public static final String EMAIL_KEY = "email";
	/** Key for the status */
	public static final String STATUS_KEY = "status";
}
