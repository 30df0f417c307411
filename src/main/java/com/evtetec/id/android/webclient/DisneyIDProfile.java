/*
 * Wraps one profile JSON object and exposes each field through a getter and a matching has-check,
 * both delegating to DisneyIDUtils so that reading never throws on missing or badly typed data. A
 * getter returns null, or false for the one boolean, when the object is null, the key is absent,
 * the value is JSON null, or the read raises a JSONException. A has-check is true only when the
 * key is present with a non-null value. Callers that must tell a missing field from an empty or
 * false one should test the has-method before the getter.
 */
package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDProfileConst;

import org.json.JSONObject;

public class DisneyIDProfile implements DisneyIDProfileConst
{
	/**
	 * Held by reference and never copied, so later changes made to the passed-in object elsewhere
	 * show through every getter.
	 */
	private final JSONObject profile;

	/**
	 * Protected, so instances come from this package or subclasses; a null argument is accepted
	 * and makes every getter return its default and every has-check return false.
	 */
	protected DisneyIDProfile( JSONObject profile )
	{
		this.profile = profile;
	}
		
	/**
	 * There is no has-counterpart for this key, so false comes back both for a stored false and
	 * for a missing, null or unreadable value.
	 */
	public boolean getAgeBandAssumed()
	{
		return DisneyIDUtils.getBoolean( this.profile, "ageBandAssumed" );
	}
	
	public String getCountryCodeDetected()
	{
		return DisneyIDUtils.getString( this.profile, "countryCodeDetected" );
	}
	
	public String getDateOfBirth()
	{
		return DisneyIDUtils.getString( this.profile, "dateOfBirth" );
	}
	
	public String getEmail()
	{
		return DisneyIDUtils.getString( this.profile, "email" );
	}
	
	/**
	 * Returned as a String, unlike getAgeBandAssumed, so callers compare text here rather than
	 * getting a boolean.
	 */
	public String getEmailVerified()
	{
		return DisneyIDUtils.getString( this.profile, "emailVerified" );
	}
	
	/**
	 * The key is spelled eTag with a capital T; getEtag and hasEtag must keep the same spelling or
	 * the check and the getter disagree.
	 */
	public String getEtag()
	{
		return DisneyIDUtils.getString( this.profile, "eTag" );
	}
	
	public String getFirstName()
	{
		return DisneyIDUtils.getString( this.profile, "firstName" );
	}
	
	public String getGender()
	{
		return DisneyIDUtils.getString( this.profile, "gender" );
	}
	
	public String getLanguagePreference()
	{
		return DisneyIDUtils.getString( this.profile, "languagePreference" );
	}
	
	public String getLastName()
	{
		return DisneyIDUtils.getString( this.profile, "lastName" );
	}
	
	public String getMiddleName()
	{
		return DisneyIDUtils.getString( this.profile, "middleName" );
	}

	public String getParentEmail()
	{
		return DisneyIDUtils.getString( this.profile, "parentEmail" );
	}
	
	public String getParentEmailVerified()
	{
		return DisneyIDUtils.getString( this.profile, "parentEmailVerified" );
	}
	
	public String getPrefix()
	{
		return DisneyIDUtils.getString( this.profile, "prefix" );
	}
	
	public String getReferenceId()
	{
		return DisneyIDUtils.getString( this.profile, "referenceId" );
	}
	
	public String getRegion()
	{
		return DisneyIDUtils.getString( this.profile, "region" );
	}
	
	public String getRegistrationDate()
	{
		return DisneyIDUtils.getString( this.profile, "registrationDate" );
	}
	
	/**
	 * Read from the lowercase key swid; the same key name is read separately by DisneyIDToken from
	 * its own object.
	 */
	public String getSWID()
	{
		return DisneyIDUtils.getString( this.profile, "swid" );
	}
	
	public String getSuffix()
	{
		return DisneyIDUtils.getString( this.profile, "suffix" );
	}
	
	public String getUsername()
	{
		return DisneyIDUtils.getString( this.profile, "username" );
	}
	
	/**
	 * Uses the same present-and-non-null test that guards the getters, so true means the matching
	 * getter passes its guard, though getString can still return null if the read itself fails.
	 */
	public boolean hasCountryCodeDetected()
	{
		return DisneyIDUtils.hasKey( this.profile, "countryCodeDetected" );
	}
	
	public boolean hasDateOfBirth()
	{
		return DisneyIDUtils.hasKey( this.profile, "dateOfBirth" );
	}
	
	public boolean hasEmail()
	{
		return DisneyIDUtils.hasKey( this.profile, "email" );
	}
	
	public boolean hasEmailVerified()
	{
		return DisneyIDUtils.hasKey( this.profile, "emailVerified" );
	}
	
	public boolean hasEtag()
	{
		return DisneyIDUtils.hasKey( this.profile, "eTag" );
	}
	
	public boolean hasFirstName()
	{
		return DisneyIDUtils.hasKey( this.profile, "firstName" );
	}
	
	public boolean hasGender()
	{
		return DisneyIDUtils.hasKey( this.profile, "gender" );
	}
	
	public boolean hasLanguagePreference()
	{
		return DisneyIDUtils.hasKey( this.profile, "languagePreference" );
	}
	
	public boolean hasLastName()
	{
		return DisneyIDUtils.hasKey( this.profile, "lastName" );
	}
	
	public boolean hasMiddleName()
	{
		return DisneyIDUtils.hasKey( this.profile, "middleName" );
	}
	
	public boolean hasParentEmail()
	{
		return DisneyIDUtils.hasKey( this.profile, "parentEmail" );
	}
	
	public boolean hasParentEmailVerified()
	{
		return DisneyIDUtils.hasKey( this.profile, "parentEmailVerified" );
	}
	
	public boolean hasPrefix()
	{
		return DisneyIDUtils.hasKey( this.profile, "prefix" );
	}
	
	public boolean hasReferenceId()
	{
		return DisneyIDUtils.hasKey( this.profile, "referenceId" );
	}
	
	public boolean hasRegion()
	{
		return DisneyIDUtils.hasKey( this.profile, "region" );
	}
	
	public boolean hasRegistrationDate()
	{
		return DisneyIDUtils.hasKey( this.profile, "registrationDate" );
	}
	
	public boolean hasSWID()
	{
		return DisneyIDUtils.hasKey( this.profile, "swid" );
	}
	
	public boolean hasSuffix()
	{
		return DisneyIDUtils.hasKey( this.profile, "suffix" );
	}
	
	public boolean hasUsername()
	{
		return DisneyIDUtils.hasKey( this.profile, "username" );
	}
}
