package com.evtetec.id.android.webclient.constants;

/**
 * Contants for handling Geolocation Data
 */
public interface DisneyIDGeolocationConst {
	/** Key for IP */
	public static final String IP_KEY = "ip";
	/** Key for Country ALPHA2 */
	public static final String COUNTRY_ALPHA2 = "countryAlpha2";
	/** Key for Country ALPHA3 */
	public static final String COUNTRY_ALPHA3 = "countryAlpha3";
	/** Key for Continent ALPHA2 */
	public static final String CONTINENT_ALPHA2 = "continentAlpha2";
	/** Key for Region ALPHA2 */
	public static final String REGION_ALPHA2 = "regionAlpha2";
	/** Key for geolocation */
	public static final String GEO_LOCATION_KEY = "geolocation";
}
