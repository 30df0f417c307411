package com.evtetec.id.android.webclient.constants;

/**
 * Constants for handling IDAL Address Data
 */
public interface DisneyIDAddressConst {
    /** Key for Address Guid */
    public static final String ADDRESS_GUID_KEY = "addressGuid";
    /** Key for ETag */
    public static final String ETAG_KEY = "eTag";
    /** Key for Address Type */
    public static final String TYPE_KEY = "type";
    /** Key for Preffered Address Marker */
    public static final String PREFERRED_KEY = "preferred";
    /** Key for Line 1 of Address */
    public static final String LINE1_KEY = "line1";
    /** Key for Line 2 of Address */
    public static final String LINE2_KEY = "line2";
    /** Key for Line 3 of Address */
    public static final String LINE3_KEY = "line3";
    /** Key for City of Address */
    public static final String CITY_KEY = "city";
    /** Key for State or Province of Address */
    public static final String STATE_PROVINCE_KEY = "stateProvince";
    /** Key for Zip or Postal Code of Address */
    public static final String POSTAL_CODE_KEY = "postalCode";
    /** Key for Country of Address */
    public static final String COUNTRY_KEY = "country";
}
