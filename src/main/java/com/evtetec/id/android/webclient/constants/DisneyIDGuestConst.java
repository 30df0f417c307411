package com.evtetec.id.android.webclient.constants;

/**
 * Constants for handling Guest Data from IDAL
 */
public interface DisneyIDGuestConst {

	/** Key for guest object */
	public static final String GUEST_KEY = "guest";
	/** Key for legal object */
	public static final String LEGAL_KEY = "legal";
	/** Key for grx object */
	public static final String GRX_KEY = "grx";
	/** Key for fields required object */
	public static final String FIELDS_REQUIRED_KEY = "fieldsRequired";
	/** Key for profile object */
	public static final String PROFILE_KEY = "profile";
	/** Key for goKart object */
	public static final String GO_KART_KEY = "goKart";
	/** Key for compliance object */
	public static final String COMPLIANCE_KEY = "compliance";
	/** Key for token object */
	public static final String TOKEN_KEY = "token";
	/** Key for notification object */
	public static final String NOTIFICATION_KEY = "notification";
	/** Key for account mapping object */
	public static final String ACCOUNT_MAPPING_KEY = "accountMapping";
	/** Key for geolocation object */
	public static final String GEO_LOCATION_KEY = "geolocation";
	/** key for idResolver object */
	public static final String ID_RESOLVER_KEY = "idResolver";
	/** key for trust domain object */
	public static final String TRUST_DOMAIN_KEY = "trustDomain";
	/** Key for ban object */
	public static final String BANNING_KEY = "banning";
	/** Key for isOk status */
	public static final String IS_OK_KEY = "isOk";
	/** Key for legal documents required object */
	public static final String LEGAL_DOCUMENTS_REQUIRED_KEY = "legalDocumentsRequired";
	/** Key for marketing lists required key */
	public static final String MARKETING_LISTS_REQUIRED_KEY = "marketingListsRequired";
	/** Key for profile fields required object */
	public static final String PROFILE_FIELDS_REQUIRED_KEY = "profileFieldsRequired";
	/** Key for display name object */
	public static final String DISPLAY_NAME_KEY = "displayName";
	/** Key for display name created object */
	public static final String DISPLAY_NAME_CREATED_KEY = "displayNameCreated";
	/** Key for login authorized object */
	public static final String LOGIN_AUTHORIZED = "loginAuthorized";
	/** Key for last request object */
	public static final String LAST_REQUEST_KEY = "lastRequest";
	/** Key for last request timestamp object */
	public static final String LAST_REQUEST_RUNTIME_KEY = "lastRequestRuntime";
	/** Key for account recovery object */
	public static final String ACCOUNT_RECOVERY_KEY = "accountRecovery";
	/** Key for NRT object */
	public static final String NRT_KEY = "nrt";
}
