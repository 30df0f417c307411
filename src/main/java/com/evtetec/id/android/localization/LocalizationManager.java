/*
 * Holds one translation table per process, loaded from a raw JSON resource chosen by the
 * configured language, and returns strings by key. getInstance stores the context and reloads the
 * table whenever none is loaded or the preferred language changed, so it must run before getText
 * reflects a new language; getText falls back to the key itself.
 */
package com.evtetec.id.android.localization;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evtetec.id.android.webclient.DisneyIDWebConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager {

    private static final String TAG = LocalizationManager.class.getSimpleName();

    private static LocalizationManager instance = null;
    private static JSONObject db;
    private static String loadedLangPref;
    private static Context mContext;
    private static final String SERIALIZED_FILENAME_FORMAT = "did_%s";

    private LocalizationManager() {
    }

    private static int getDbIdentifier() {
        int id = 0;
        loadedLangPref = DisneyIDWebConfig.getLanguagePreference();

        final String packageName = mContext.getPackageName();

        // Looks the resource up by name in the app's raw folder; 0 means no such resource.
        id = mContext.getResources().getIdentifier(getFilename(loadedLangPref), "raw", packageName);

        // Fall back to the default language if no resource exists for the preferred one
        if (id == 0) {
            loadedLangPref = DisneyIDWebConfig.getDefaultLanguagePreference();
            id = mContext.getResources().getIdentifier(getFilename(loadedLangPref), "raw", packageName);
        }

        return id;
    }

    private static String getFilename(String language) {
        String filename = null;
        if (language != null) {
            // For example en-US becomes did_en_us, since resource names use underscores and
            // lowercase.
            filename = String.format(SERIALIZED_FILENAME_FORMAT, language.replace("-", "_")).toLowerCase(Locale.US);
        }
        return filename;
    }

    public static LocalizationManager getInstance(final Context context) {
        if (instance == null) {
            instance = new LocalizationManager();
        }
        mContext = context;
        // Called on every getInstance, but load only re-reads when the language differs from the
        // one loaded.
        load();
        return instance;
    }

    private static void load() {
        if ((db == null) || (loadedLangPref == null) ||
                !loadedLangPref.equalsIgnoreCase(DisneyIDWebConfig.getLanguagePreference())) {
            try {
                // If neither language has a resource the id is 0, openRawResource throws
                // NotFoundException, and the previous table stays in place.
                final int id = getDbIdentifier();
                InputStream is = mContext.getResources().openRawResource(id);
                if (is != null) {
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    db = new JSONObject(new String(buffer));
                } else {
                    db = new JSONObject();
                }
            } catch (final JSONException e) {
                Log.d(TAG, "Error: " + e.getMessage());
            } catch (final IOException e) {
                Log.e(TAG, "Problems reading localized database");
            } catch (final Resources.NotFoundException e) {
                Log.e(TAG, "Localized database not found");
            }
        }
    }

    public String getText(String key) {
        String text = null;
        if (db != null) {
            try {
                // getString throws when the key is missing, which triggers the key fallback.
                text = db.getString(key);
            } catch (JSONException e) {
                text = key;
            }
        }
        else {
            text = key;
        }

        // Reference comparison works here because the fallback assigns the very same key object.
        if (text == key) {
            Log.d(TAG, "Translation failed to lookup: " + key);
        }
        return text;
    }

}
