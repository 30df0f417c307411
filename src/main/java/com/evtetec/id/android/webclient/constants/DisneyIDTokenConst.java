package com.evtetec.id.android.webclient.constants;

/**
 * Contsants for handling Token data
 */
public interface DisneyIDTokenConst {

	/** Key for the token */
	public static final String TOKEN_KEY = "token";
	/** Key for the swid */
	public static final String SWID_KEY = "swid";
	/** Key for the access token */
	public static final String ACCESS_TOKEN_KEY = "access_token";
	/** Key for the refresh token */
	public static final String REFRESH_TOKEN_KEY = "refresh_token";
	/** Key for the creation time value */
	public static final String CREATION_TIME_KEY = "creationTime";
	/** Key for the refresh ttl value */
	public static final String REFRESH_TTL_KEY = "refreshTtl";
	/** Key for the scope */
	public static final String SCOPE_KEY = "scope";
	/** Key for the client id */
	public static final String CLIENT_ID_KEY = "clientId";
	/** Key for the token type */
	public static final String TOKEN_TYPE_KEY = "tokenType";
	/** Key for the ssoAssertion */
	public static final String SSO_ASSERTION_KEY = "ssoAssertion";
	/** Key for the ttl */
	public static final String TTL_KEY = "ttl";
	/** Key for the isOk */
	public static final String IS_OK_KEY = "isOk";
	/** Key for the lastOperation object */
	public static final String LAST_OPERATION_KEY = "lastOperation";
	/** Key for the blue cookie */
	public static final String BLUE_COOKIE_KEY = "blueCookie";
	/** Key for the affiliate name */
	public static final String AFFILIATE_NAME_KEY = "affiliate_name";
}
