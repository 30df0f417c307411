/*
 * Wraps one token JSON object and reads its fields through DisneyIDUtils, returning null, 0 or
 * false when a key is missing, JSON null or unreadable. Each field has a has-method so a real
 * value can be told from that default. Keys mix naming styles, with access_token and refresh_token
 * using underscores while refreshTtl and creationTime use camel case, so each getter and its
 * has-method must share the exact key.
 */
package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDTokenConst;

import org.json.JSONObject;

/**
 * Final, unlike DisneyIDProfile, so it cannot be subclassed; the protected constructor is then
 * reachable only from this package.
 */
public final class DisneyIDToken implements DisneyIDTokenConst
{
	/**
	 * Held by reference, never copied; getTokenJSON hands this same object out.
	 */
	private final JSONObject token;

	protected DisneyIDToken( JSONObject token )
	{
		this.token = token;
	}

	public String getAccessToken()
	{
		return DisneyIDUtils.getString( this.token, "access_token" );
	}

	public String getAffiliateName()
	{
		return DisneyIDUtils.getString( this.token, "affiliate_name" );
	}

	public String getBlueCookie()
	{
		return DisneyIDUtils.getString( this.token, "blueCookie" );
	}
	
	public String getClientId()
	{
		return DisneyIDUtils.getString( this.token, "clientId" );
	}
	
	/**
	 * Returns 0 when the key is missing, so a caller deriving an age or expiry from it must check
	 * hasCreationTime first.
	 */
	public int getCreationTime()
	{
		return DisneyIDUtils.getInt( this.token, "creationTime" );
	}

	/**
	 * False both for a stored false and for a missing value; use hasIsOk to tell them apart.
	 */
	public boolean getIsOk()
	{
		return DisneyIDUtils.getBoolean( this.token, "isOk" );
	}

	public String getLastOperation()
	{
		return DisneyIDUtils.getString( this.token, "lastOperation" );
	}

	/**
	 * The key is refreshTtl in camel case, while ttl below is all lowercase.
	 */
	public int getRefreshTTL()
	{
		return DisneyIDUtils.getInt( this.token, "refreshTtl" );
	}

	public String getRefreshToken()
	{
		return DisneyIDUtils.getString( this.token, "refresh_token" );
	}

	public String getSWID()
	{
		return DisneyIDUtils.getString( this.token, "swid" );
	}

	public String getScope()
	{
		return DisneyIDUtils.getString( this.token, "scope" );
	}

	public String getSsoAssertion()
	{
		return DisneyIDUtils.getString( this.token, "ssoAssertion" );
	}

	public int getTTL()
	{
		return DisneyIDUtils.getInt( this.token, "ttl" );
	}
	
	/**
	 * Returns the wrapped object itself, so edits by the caller change what every getter here
	 * reports.
	 */
	public JSONObject getTokenJSON()
	{
		return token;
	}

	public String getTokenType()
	{
		return DisneyIDUtils.getString( this.token, "tokenType" );
	}

	public boolean hasAccessToken()
	{
		return DisneyIDUtils.hasKey( this.token, "access_token" );
	}

	public boolean hasAffiliateName()
	{
		return DisneyIDUtils.hasKey( this.token, "affiliate_name" );
	}

	public boolean hasBlueCookie()
	{
		return DisneyIDUtils.hasKey( this.token, "blueCookie" );
	}
	
	public boolean hasClientId()
	{
		return DisneyIDUtils.hasKey( this.token, "clientId" );
	}
	
	public boolean hasCreationTime()
	{
		return DisneyIDUtils.hasKey( this.token, "creationTime" );
	}

	public boolean hasIsOk()
	{
		return DisneyIDUtils.hasKey( this.token, "isOk" );
	}

	public boolean hasLastOperation()
	{
		return DisneyIDUtils.hasKey( this.token, "lastOperation" );
	}

	public boolean hasRefreshTTL()
	{
		return DisneyIDUtils.hasKey( this.token, "refreshTtl" );
	}

	public boolean hasRefreshToken()
	{
		return DisneyIDUtils.hasKey( this.token, "refresh_token" );
	}

	public boolean hasSWID()
	{
		return DisneyIDUtils.hasKey( this.token, "swid" );
	}

	public boolean hasScope()
	{
		return DisneyIDUtils.hasKey( this.token, "scope" );
	}

	public boolean hasSsoAssertion()
	{
		return DisneyIDUtils.hasKey( this.token, "ssoAssertion" );
	}

	public boolean hasTTL()
	{
		return DisneyIDUtils.hasKey( this.token, "ttl" );
	}

	public boolean hasTokenType()
	{
		return DisneyIDUtils.hasKey( this.token, "tokenType" );
	}
}
