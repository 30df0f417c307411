package com.evtetec.id.android.webclient;

import org.json.JSONException;
import org.json.JSONObject;

final class DisneyIDUtils
{
	/**
	 * Returns false both for a false value and for a missing, null or non-boolean one; callers
	 * cannot tell these apart without hasKey.
	 */
	static boolean getBoolean( JSONObject jsonObject, String key )
	{
		boolean result = false;

		// This method checks that the jsonObject is not null and that the
		// value for the key being searched for is present and not null before proceeding
		if ( jsonObject != null && !jsonObject.isNull( key ) )
		{
			try
			{
				result = jsonObject.getBoolean( key );
			}
			catch ( JSONException e )
			{
			}
		}

		return result;
	}

	static int getInt( JSONObject jsonObject, String key )
	{
		int result = 0;

		// This method checks that the jsonObject is not null and that the
		// value for the key being searched for is present and not null before proceeding
		if ( jsonObject != null && !jsonObject.isNull( key ) )
		{
			try
			{
				result = jsonObject.getInt( key );
			}
			catch ( JSONException e )
			{
			}
		}

		return result;
	}

	/**
	 * Lets the caller pick a sentinel such as -1 so a real 0 can be told from a missing value.
	 */
	static int getInt( JSONObject jsonObject, String key, int defaultValue )
	{
		int result = defaultValue;

		// This method checks that the jsonObject is not null and that the
		// value for the key being searched for is present and not null before proceeding
		if ( jsonObject != null && !jsonObject.isNull( key ) )
		{
			try
			{
				result = jsonObject.getInt( key );
			}
			catch ( JSONException e )
			{
			}
		}

		return result;
	}

	static JSONObject getJSONObject( JSONObject jsonObject, String key )
	{
		JSONObject result = null;

		// This method checks that the jsonObject is not null and that the
		// value for the key being searched for is present and not null before proceeding
		if ( jsonObject != null && !jsonObject.isNull( key ) )
		{
			try
			{
				result = jsonObject.getJSONObject( key );
			}
			catch ( JSONException e )
			{
			}
		}

		return result;
	}

	static String getString( JSONObject jsonObject, String key )
	{
		String result = null;

		// This method checks that the jsonObject is not null and that the
		// value for the key being searched for is present and not null before proceeding
		if ( jsonObject != null && !jsonObject.isNull( key ) )
		{
			try
			{
				result = jsonObject.getString( key );
			}
			catch ( JSONException e )
			{
			}
		}

		return result;
	}

	/**
	 * isNull is also true for a missing key, so a key set to JSON null is reported as absent.
	 */
	static boolean hasKey( JSONObject jsonObject, String key )
	{
		boolean result = false;

		// This method checks that the jsonObject is not null and that the
		// value for the key being searched for is present and not null
		if ( jsonObject != null && !jsonObject.isNull( key ) )
		{
			result = true;
		}

		return result;
	}

	static boolean isNullOrEmpty( String text )
	{
		return ( text == null ) || ( text.length() == 0 );
	}

	static boolean isNullOrEmpty( JSONObject jsonObject )
	{
		// length counts keys, so "{}" is treated like null.
		return ( jsonObject == null ) || jsonObject.length() == 0;
	}

	static boolean isNumeric( String str )
	{
		boolean numeric = false;

		if ( !isNullOrEmpty( str ) )
		{
			try
			{
				// parseDouble trims whitespace and accepts forms like "1e3", "NaN" and "Infinity",
				// so these count as numeric; "12abc" does not.
				Double.parseDouble( str );
				numeric = true;
			}
			catch ( NumberFormatException e )
			{
				numeric = false;
			}
		}

		return numeric;
	}
}
