/*
 * Persists cookie values from a DisneyIDLocalData in one SharedPreferences file, storing each
 * under the prefix did.session. plus the cookie name. Writing, reading and removing all use only
 * the names already present in the request's map, so that map serves as the list of keys for each
 * operation.
 */
package com.evtetec.id.android.webclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DisneyIDLocalDataHandler {
	
	private static final String TAG = DisneyIDLocalDataHandler.class.getSimpleName();
	private static final String DID_LOCAL_DATA_PREF = "did_local_data";
	private static final String PREF_PREFIX = "did.session.";
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	
	DisneyIDLocalDataHandler(Context context) {
		mContext = context;
		// The file is opened once here, and every method below shares it.
		mSharedPreferences = mContext.getSharedPreferences(DID_LOCAL_DATA_PREF, Context.MODE_PRIVATE);
	}
	
	boolean deleteLocalData(DisneyIDLocalData localData) {
		Log.d(TAG, "deleteLocalData() called.");
		boolean result = false;
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		HashMap<String, String> map = localData.getCookies();
		
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			// Removals are staged in one editor and applied together by commit, which returns
			// false if the write fails.
			editor.remove(PREF_PREFIX + entry.getKey());
		}
		
		result = editor.commit();
		
		return result;
	}
	
	DisneyIDLocalData readLocalData(DisneyIDLocalData localData) {
		Log.d(TAG, "readLocalData() called.");
		HashMap<String, String> map = localData.getCookies();
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			// setCookie only replaces values for keys already in the map, so this iteration makes
			// no structural change to it. A name with nothing stored reads back as the empty
			// string.
			localData.setCookie(entry.getKey(), mSharedPreferences.getString(PREF_PREFIX + entry.getKey(), ""));
		}
		
		return localData;
	}
	
	boolean writeLocalData(DisneyIDLocalData localData) {
		Log.d(TAG, "writeLocalData() called.");
		boolean result = false;
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		HashMap<String, String> map = localData.getCookies();
		
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		
		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			// Values are stored unchanged; for example, cookie sid with value 42 is saved under
			// did.session.sid and later read back as 42.
			editor.putString(PREF_PREFIX + entry.getKey(), entry.getValue());
		}
		
		// commit writes synchronously and reports whether the write succeeded.
		result = editor.commit();
		return result;
	}
}
