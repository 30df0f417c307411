/*
 * Holds the web client's settings in static fields. loadConfig fills them from the application's
 * manifest meta-data and from a private shared-preferences file, and a value stored in preferences
 * wins over the manifest. Each public setter normalizes and validates its input, updates the
 * in-memory field and, for most settings, writes the value back to preferences, so a later load
 * returns what was last set rather than what the manifest holds. loadConfig does its work under a
 * lock until a load finds meta-data. It calls the setters in a fixed order because debug handling
 * reads the lightbox environment set just before it. validateConfigs can afterwards require that
 * the client id and both environments are present.
 */
package com.evtetec.id.android.webclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

/*
    DisneyIDWebConfig.loadConfig() needs to be called from the consuming application.
    Settings are read from the application's <meta-data> entries (did_client_id, did_debug,
    did_lang_pref, did_lightbox_env, did_core_services_env, did_country_pref,
    did_force_mobile_view, did_css_override) and stored in shared preferences, which take
    precedence on later loads.
*/
public final class DisneyIDWebConfig {
    private static final String TAG = DisneyIDWebConfig.class.getSimpleName();

    /**
     * Lightbox environment names accepted by setLightboxEnv are prod, dark, stg, stg.dark, qa and
     * dev; the two _CORE names with underscores are dark variants accepted only by
     * setCoreServicesEnv.
     */
    static final String ENV_PROD = "prod";
    static final String ENV_PROD_DARK = "dark";
    static final String ENV_PROD_DARK_CORE = "prod_dark";
    static final String ENV_STG = "stg";
    static final String ENV_STG_DARK = "stg.dark";
    static final String ENV_STG_DARK_CORE = "stg_dark";
    static final String ENV_QA = "qa";
    static final String ENV_DEV = "dev";

    /**
     * Each key is looked up under the same name in both the manifest meta-data and the preferences
     * file.
     */
    private static final String DID_DEBUG = "did_debug";
    private static final String DID_CLIENT_ID = "did_client_id";
    private static final String DID_LANG_PREF = "did_lang_pref";
    private static final String DID_LIGHTBOX_ENV = "did_lightbox_env";
    private static final String DID_CORE_SERVICES_ENV = "did_core_services_env";
    private static final String DID_COUNTRY_PREF = "did_country_pref";
    private static final String DID_FORCE_MOBILE_VIEW = "did_force_mobile_view";
    private static final String DID_CSS_OVERRIDE = "did_css_override";
    /**
     * Name of the private preferences file that persists the settings between loads.
     */
    private static final String DID_CONFIG_PREF = "did_config_pref";

    /**
     * Opened by the first loadConfig call; until then savePreferences does nothing, so setters
     * called earlier change memory only.
     */
    private static SharedPreferences mConfigPrefs;

    private static final String DEFAULT_LANG_PREF = "en-US";
    private static final String LANDING_VERSION = "2.0";
    private static final Object LOCK = new Object();

    /**
     * Read and written only inside the LOCK block; it stays false when meta-data is missing or a
     * setter throws, so the next call tries the whole load again.
     */
    private static boolean loaded = false;
    /**
     * Volatile because the setters run without the lock while getters may be called from other
     * threads.
     */
    private static volatile Boolean debug = false;
    private static volatile Boolean forceMobileView = false;
    private static volatile Boolean ssoEnabled = false;

    private static volatile String mLangPref = DEFAULT_LANG_PREF;
    private static volatile String lightboxEnv;
    private static volatile String coreServicesEnv;
    private static volatile String mClientId;
    private static volatile String countryPref;
    private static volatile String cssOverride;

    public static String getClientId() {
        return mClientId;
    }

    public static String getCoreServicesEnv() {
        return coreServicesEnv;
    }

    public static String getCountryPreference() {
        return countryPref;
    }

    public static String getCssOverride() {
        return cssOverride;
    }

    public static Boolean getDebug() {
        return debug;
    }

    public static String getDefaultLanguagePreference() {
        return DEFAULT_LANG_PREF;
    }

    public static Boolean getForceMobileView() {
        return forceMobileView;
    }

    public static String getLandingVersion() {
        return LANDING_VERSION;
    }

    public static String getLanguagePreference() {
        return mLangPref;
    }

    public static String getLightboxEnv() {
        return lightboxEnv;
    }

    public static Boolean getSsoEnabled() {
        return ssoEnabled;
    }

    /**
     * For each setting, reads preferences if the key exists there and meta-data otherwise, then
     * routes the value through its public setter, so normalization, validation and saving work the
     * same as for values a caller sets.
     */
    public static void loadConfig(Context context) {
        synchronized (LOCK) {
            if (!loaded) {
                // Switches to the application context so the stored preferences handle does not
                // keep an activity alive.
                context = context.getApplicationContext();
                mConfigPrefs = context.getSharedPreferences(DID_CONFIG_PREF, Context.MODE_PRIVATE);

                Bundle metaData = DisneyIDWebUtils.getApplicationMetaData(context);
                if (metaData != null) {
                    // Client ID
                    if (mConfigPrefs.contains(DID_CLIENT_ID)) {
                        setClientId(mConfigPrefs.getString(DID_CLIENT_ID, metaData.getString(DID_CLIENT_ID)));
                    } else {
                        setClientId(metaData.getString(DID_CLIENT_ID));
                    }

                    // Lightbox Environment
                    if (mConfigPrefs.contains(DID_LIGHTBOX_ENV)) {
                        setLightboxEnv(mConfigPrefs.getString(DID_LIGHTBOX_ENV, metaData.getString(DID_LIGHTBOX_ENV)));
                    } else {
                        setLightboxEnv(metaData.getString(DID_LIGHTBOX_ENV));
                    }
                    if (mConfigPrefs.contains(DID_CORE_SERVICES_ENV)) {
                        setCoreServicesEnv(mConfigPrefs.getString(DID_CORE_SERVICES_ENV, metaData.getString(DID_CORE_SERVICES_ENV)));
                    } else {
                        setCoreServicesEnv(metaData.getString(DID_CORE_SERVICES_ENV));
                    }

                    // Language Preference
                    if (mConfigPrefs.contains(DID_LANG_PREF)) {
                        // A language missing from the meta-data falls back to en-US; an invalid
                        // value is only logged and the current value stays.
                        setLanguagePreference(mConfigPrefs.getString(DID_LANG_PREF, metaData.containsKey(DID_LANG_PREF) ? metaData.getString(DID_LANG_PREF) : DEFAULT_LANG_PREF));
                    } else {
                        setLanguagePreference(metaData.containsKey(DID_LANG_PREF) ? metaData.getString(DID_LANG_PREF) : DEFAULT_LANG_PREF);
                    }

                    // Debug
                    if (mConfigPrefs.contains(DID_DEBUG)) {
                        // Must run after setLightboxEnv because setDebug forces false for prod or
                        // dark: with lightbox env prod and did_debug true, debug still ends up
                        // false.
                        setDebug(mConfigPrefs.getBoolean(DID_DEBUG, metaData.getBoolean(DID_DEBUG, false)));
                    } else {
                        setDebug(metaData.getBoolean(DID_DEBUG, false));
                    }
                    // Country preference is honoured only in debug mode; otherwise it is cleared,
                    // and saving the null removes the key from preferences.
                    if (getDebug()) {
                        if (mConfigPrefs.contains(DID_COUNTRY_PREF)) {
                            setCountryPreference(mConfigPrefs.getString(DID_COUNTRY_PREF, metaData.getString(DID_COUNTRY_PREF)));
                        } else {
                            setCountryPreference(metaData.getString(DID_COUNTRY_PREF));
                        }
                    } else {
                        setCountryPreference(null);
                    }

                    // Css Override
                    if (mConfigPrefs.contains(DID_CSS_OVERRIDE)) {
                        setCssOverride(mConfigPrefs.getString(DID_CSS_OVERRIDE, metaData.getString(DID_CSS_OVERRIDE)));
                    } else if (DisneyIDUtils.isNullOrEmpty(getCssOverride())) {
                        // Reached only when no override is stored and none was set before loading.
                        // The lightbox env is reduced to a base name so an environment-specific
                        // key is tried first: stg.dark gives did_css_override_stg, and the code
                        // falls back to plain did_css_override when that key is absent or the env
                        // is null.
                        String env = null;
                        if (ENV_PROD.equals(lightboxEnv) || ENV_PROD_DARK.equals(lightboxEnv)) {
                            env = ENV_PROD;
                        } else if (ENV_STG.equals(lightboxEnv) || ENV_STG_DARK.equals(lightboxEnv)) {
                            env = ENV_STG;
                        } else if (ENV_QA.equals(lightboxEnv)) {
                            env = ENV_QA;
                        } else if (ENV_DEV.equals(lightboxEnv)) {
                            env = ENV_DEV;
                        }

                        if (env != null && metaData.containsKey(DID_CSS_OVERRIDE + "_" + env)) {
                            setCssOverride(metaData.getString(DID_CSS_OVERRIDE + "_" + env));
                        } else {
                            setCssOverride(metaData.getString(DID_CSS_OVERRIDE));
                        }
                    }

                    // Mobile View
                    if (mConfigPrefs.contains(DID_FORCE_MOBILE_VIEW)) {
                        setForceMobileView(mConfigPrefs.getBoolean(DID_FORCE_MOBILE_VIEW, metaData.getBoolean(DID_FORCE_MOBILE_VIEW, false)));
                    } else {
                        setForceMobileView(metaData.getBoolean(DID_FORCE_MOBILE_VIEW, false));
                    }

                    // Marked as loaded only after every setter above has succeeded.
                    loaded = true;
                } else {
                    Log.d(TAG, "Unable to find meta-data for application");
                }
            }
        }
    }

    /**
     * apply writes asynchronously; the call is skipped silently before loadConfig has opened the
     * file.
     */
    private static void savePreferences(String key, String value) {
        if(mConfigPrefs != null) {
            SharedPreferences.Editor editor = mConfigPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    private static void savePreferences(String key, boolean value) {
        if(mConfigPrefs != null) {
            SharedPreferences.Editor editor = mConfigPrefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * Set the client id.
     *
     * @param clientId  the client id string.
     */
    public static void setClientId(String clientId) {
        // Uppercases with Locale.US so the result does not depend on the device locale: app-stg
        // becomes APP-STAGE. A null id stays null and is still saved.
        mClientId = clientId != null ? clientId.toUpperCase(Locale.US).replace("-STG", "-STAGE") : clientId;
        savePreferences(DID_CLIENT_ID, mClientId);
    }

    public static void setCoreServicesEnv(String env) {
        // Null is ignored and keeps the current value. Any other value is uppercased, so prod_dark
        // becomes PROD_DARK, and it must match one of the six core names or an exception is thrown
        // before anything changes.
        if (env != null) {
            env = env.toUpperCase(Locale.US);

            if (!validateCoreServicesEnv(env)) {
                throw new DisneyIDWebException("did_core_services_env was imporoperly configured");
            }

            DisneyIDWebConfig.coreServicesEnv = env;
            savePreferences(DID_CORE_SERVICES_ENV, coreServicesEnv);
        }
    }

    public static void setCountryPreference(String countryPref) {
        DisneyIDWebConfig.countryPref = countryPref;
        savePreferences(DID_COUNTRY_PREF, countryPref);
    }

    /**
     * Kept in memory only; unlike the other setters it does not write to preferences.
     */
    public static void setCssOverride(String cssOverride) {
        DisneyIDWebConfig.cssOverride = cssOverride;
    }

    public static void setDebug(Boolean debug) {
        // Checks the current lightbox env case-insensitively, so prod or dark always forces debug
        // off whatever the caller passes.
        if(ENV_PROD.equalsIgnoreCase(getLightboxEnv()) || ENV_PROD_DARK.equalsIgnoreCase(getLightboxEnv())) {
            DisneyIDWebConfig.debug = false;
        }
        else {
            DisneyIDWebConfig.debug = debug;
        }

        savePreferences(DID_DEBUG, DisneyIDWebConfig.debug);
    }

    public static void setForceMobileView(Boolean forceMobileView) {
        DisneyIDWebConfig.forceMobileView = forceMobileView;
        savePreferences(DID_FORCE_MOBILE_VIEW, DisneyIDWebConfig.forceMobileView);
    }

    public static void setLanguagePreference(String langPref) {
        // Only a lowercase two-letter language, a hyphen and an uppercase two-letter region pass,
        // so fr-CA is accepted while fr_CA or fr-ca are rejected and the prior value stays.
        if (langPref != null) {
            if (validateLangPref(langPref)) {
                DisneyIDWebConfig.mLangPref = langPref;
                savePreferences(DID_LANG_PREF, DisneyIDWebConfig.mLangPref);
            } else {
                Log.w(TAG, "Language preference does not appear to be a valid format");
            }
        }
    }

    public static void setLightboxEnv(String env) {
        if (env != null) {
            // Lowercased before validation, so STG.DARK is accepted as stg.dark; an unknown value
            // throws and leaves the state unchanged.
            env = env.toLowerCase(Locale.US);

            if (!validateLightboxEnv(env)) {
                throw new DisneyIDWebException("did_lightbox_env was improperly configured: found '" + env +"' expected one of: prod, stg, qa, dev");
            }

            DisneyIDWebConfig.lightboxEnv = env;
            savePreferences(DID_LIGHTBOX_ENV, lightboxEnv);
        }
    }

    /**
     * Held in memory only; loadConfig never sets it.
     */
    public static void setSsoEnabled(Boolean ssoEnabled) {
        DisneyIDWebConfig.ssoEnabled = ssoEnabled;
    }

    /**
     * Throws for the first of client id, lightbox env or core services env that is null or empty,
     * saying which of the two cases was found; language and flags are not checked.
     */
    static void validateConfigs() {
        if (mClientId == null || mClientId.length() == 0) {
            throw new DisneyIDWebException("did_client_id was improperly configured: " + (mClientId == null ? "found null" : "found zero-length"));
        }

        if (lightboxEnv == null || lightboxEnv.length() == 0) {
            throw new DisneyIDWebException("did_lightbox_env was improperly configured: " + (lightboxEnv == null ? "found null" : "found zero-length"));
        }

        if (coreServicesEnv == null || coreServicesEnv.length() == 0) {
            throw new DisneyIDWebException("did_core_services_env was improperly configured: " + (coreServicesEnv == null ? "found null" : "found zero-length"));
        }
    }

    /**
     * Values arrive uppercased from setCoreServicesEnv, so they are compared case-insensitively
     * against the lowercase constants.
     */
    private static boolean validateCoreServicesEnv(String env) {
        return (
                env.equalsIgnoreCase(ENV_PROD) ||
                env.equalsIgnoreCase(ENV_PROD_DARK_CORE) ||
                env.equalsIgnoreCase(ENV_STG) ||
                env.equalsIgnoreCase(ENV_STG_DARK_CORE) ||
                env.equalsIgnoreCase(ENV_QA) ||
                env.equalsIgnoreCase(ENV_DEV)
        );
    }

    private static boolean validateLangPref(String langPref) {
        return langPref.matches("^[a-z]{2}-[A-Z]{2}$");
    }

    /**
     * Uses exact comparison because setLightboxEnv has already lowercased the value.
     */
    private static boolean validateLightboxEnv(String env) {
        return (
                env.equals(ENV_PROD) ||
                env.equals(ENV_PROD_DARK) ||
                env.equals(ENV_STG) ||
                env.equals(ENV_STG_DARK) ||
                env.equals(ENV_QA) ||
                env.equals(ENV_DEV)
        );
    }
}
