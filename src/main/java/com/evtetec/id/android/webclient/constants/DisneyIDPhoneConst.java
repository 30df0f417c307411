package com.evtetec.id.android.webclient.constants;

/**
 * Constansts for handling IDAL Phone data
 */
public interface DisneyIDPhoneConst {
	/** Key for the phone guid */
	public static final String PHONE_GUID_KEY = "phoneGuid";
	/** Key for the ETag */
	public static final String ETAG_KEY = "eTag";
	/** Key for the phone type */
	public static final String TYPE_KEY = "type";
	/** Key for the preferred phone marker */
	public static final String PREFERRED_KEY = "preferred";
	/** Key for the international prefix */
	public static final String INTERNATIONAL_PREFIX_KEY = "internationalPrefix";
	/** Key for the phone number */
	public static final String NUMBER_KEY = "number";
	/** Key for the extension */
	public static final String EXTENTION_KEY = "extension";
}
