/*
 * Keeps a single sign-on assertion alive by copying it between the WebView cookie store and a
 * small private file. setSSO looks for the assertion in the in-memory cache, then the cookies,
 * then the file, and writes what it finds back to both the cookie and the file; flushSSO clears
 * all three. handleResponse calls these on login and logout results. Every entry point checks
 * DisneyIDWebConfig.getSsoEnabled() first, because when SSO is off the constructor returns before
 * storing the context.
 */
package com.evtetec.id.android.webclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

final class DisneyIDWebSSOManager {
	private static final String TAG = DisneyIDWebSSOManager.class.getSimpleName();
	private static final String DOMAIN = ".go.com";
	private static final String SSO_ASSERTION_KEY = "ssoAssertion";
	private static final String FILENAME = "sso.dat";

	private boolean mExternalStorageAvailable;
	private boolean mExternalStorageWriteable;

	private Context mContext;
	private String DOMAIN_URL = "https://registerdisney.go.com";
	private String ssoAssertion;

	protected DisneyIDWebSSOManager(Context context, String servicesDomain) {
		if (!DisneyIDWebConfig.getSsoEnabled()) {
			return;
		}

		mContext = context;

		if (servicesDomain != null) {
			DOMAIN_URL = servicesDomain.substring(0, servicesDomain.indexOf(DOMAIN) + DOMAIN.length());
		}

		CookieSyncManager.createInstance(mContext);
		checkStorage();

		// The file is created empty, and an empty file reads back as null, so it does not count as
		// a saved assertion.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File ssoFile = getSSOFile();
			if (!ssoFile.exists()) {
				try {
					ssoFile.getParentFile().mkdirs();
					ssoFile.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "Error creating sso file");
				}
			}
		}
	}

	/**
	 * A mounted volume gives read and write, a read-only mount gives read only, and any other
	 * state gives neither; these flags gate every later file read, write and delete.
	 */
	private void checkStorage() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	private boolean deleteSSOFile() {
		boolean result = false;

		if (!mExternalStorageWriteable) {
			Log.d(TAG, "External storage not writeable");
		} else {
			result = getSSOFile().delete();
		}

		return result;
	}

	/**
	 * Stops at the first source that holds a value and caches it in ssoAssertion; it returns null
	 * only when the cache, the cookies and the file are all empty.
	 */
	private String getSSO() {
		if (ssoAssertion != null) {
			return ssoAssertion;
		}

		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(DOMAIN_URL);

		if (cookies != null) {
			// A header such as "a=1; ssoAssertion=xyz==" is split at ';' and then at the first '='
			// only, so any '=' inside the value is kept ("xyz=="); names are trimmed but values
			// are not.
			String[] cookieArray = cookies.split(";");

			for (String cookie : cookieArray) {
				String[] pair = cookie.split("=", 2);
				pair[0] = pair[0].trim();

				if (pair.length == 2 && pair[0].equals(SSO_ASSERTION_KEY)) {
					ssoAssertion = pair[1];
					break;
				}
			}
		}

		if (ssoAssertion == null) {
			ssoAssertion = loadSSOFromFile();
		}

		return ssoAssertion;
	}

	private File getSSOFile() {
		return new File(mContext.getFilesDir(), FILENAME);
	}

	private String loadSSOFromFile() {
		String result = null;

		if (!mExternalStorageAvailable) {
			Log.d(TAG, "External storage not available");
		} else {
			try (FileInputStream fis = new FileInputStream(getSSOFile())) {
				InputStreamReader isr = new InputStreamReader(fis);
				StringBuilder sb = new StringBuilder();

				int c;
				while ((c = isr.read()) != -1) {
					sb.append((char) c);
				}

				fis.close();
				sb.trimToSize();

				result = sb.toString();
				// An empty file, like the one the constructor creates, becomes null here.
				if (result.equals("")) {
					result = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "Error loading sso file");
			}
		}

		return result;
	}

	private boolean saveSSOToFile(String sso) {
		boolean result = false;

		if (!mExternalStorageWriteable) {
			Log.d(TAG, "External storage not writeable");
		} else {
			try (FileOutputStream fos = new FileOutputStream(getSSOFile());
					OutputStreamWriter osw = new OutputStreamWriter(fos)) {

				osw.write(sso);

				osw.close();
				fos.close();

				result = true;
			} catch (IOException e) {
				Log.e(TAG, "Error saving sso file");
			}
		}

		return result;
	}

	boolean flushSSO() {
		boolean result = false;

		if (!DisneyIDWebConfig.getSsoEnabled()) {
			return result;
		}

		Log.d(TAG, "Flushed sso");

		// Clearing the cache first stops a later getSSO from returning the old value; the cookie
		// set in setSSO has no expiry, so removeSessionCookie drops it too.
		ssoAssertion = null;
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
		result = deleteSSOFile();

		return result;
	}

	void handleResponse(DisneyIDWebResponse response) {
		if (!DisneyIDWebConfig.getSsoEnabled()) {
			return;
		}
		
		if (response.getResponseCode() == DisneyIDWebResponseCode.RESULT_LOGGED_IN) {
			setSSO();
		} else if (response.getResponseCode() == DisneyIDWebResponseCode.RESULT_LOGGED_OUT) {
			flushSSO();
		}
	}

	void setSSO() {
		if (!DisneyIDWebConfig.getSsoEnabled()) {
			return;
		}

		getSSO();
		
		if (ssoAssertion != null) {
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			// Gives, for example, "ssoAssertion=xyz; Domain=.go.com"; the Domain attribute lets
			// the cookie reach every host under that suffix.
			String cookie = String.format("%s=%s; Domain=%s", SSO_ASSERTION_KEY, ssoAssertion, DOMAIN);

			cookieManager.setCookie(DOMAIN_URL, cookie);
			CookieSyncManager.getInstance().sync();

			saveSSOToFile(ssoAssertion);
			Log.d(TAG, "Set ssoAssertion cookie");
		}
	}

	/**
	 * Reads only the cache, so it is false until getSSO has found an assertion and again after
	 * flushSSO.
	 */
	boolean shouldAttemptSSO() {
		return ssoAssertion != null && DisneyIDWebConfig.getSsoEnabled();
	}
}
