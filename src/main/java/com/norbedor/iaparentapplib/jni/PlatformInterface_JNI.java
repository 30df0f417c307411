/*
 * Holds the Java-side platform services for the native layer. The database helpers work in the
 * app's private files directory: they find, create or copy the bundled ia_database.db, and they
 * make and keep an AES key in a keystore file, returned as hex. The identity helpers give a
 * persisted guest UUID, a fresh UUID, the app version and an A/B id hashed from package name and
 * ANDROID_ID. There are also UI and network helpers for opening URLs, the UGC opt-in dialog, a
 * connectivity broadcast and a ping check. Most methods read
 * MainActivityLib.IAApplicationContext(), so it must be set first. The static s_useUnity flag must
 * be set before the first database copy.
 */
package com.norbedor.iaparentapplib.jni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyGenerator;

public class PlatformInterface_JNI
{
    /**
     * Written only by useUnityDatabase and read only by getOrCreateDatabase, where the Boolean is
     * unboxed in the ternary that picks the resource lookup.
     */
    private static Boolean s_useUnity = false;

    /* native to java interface */

    public static boolean databaseExists()
    {
        String dbPath;
        // Checks the same path getOrCreateDatabase writes, ia_database.db directly under
        // getFilesDir(). It returns false both when the file is missing and when no context is
        // set, so a caller cannot tell the two apart.
        Context context = MainActivityLib.IAApplicationContext();
        // Ensure we have the required context object
        if( context == null ) {
            Log.e( "[PlatformInterface]", "Context must be set before accessing filesystem." );
            return false;
        }

        // Get the app's private files directory
        File filesDirectoryFile = context.getFilesDir();

        // Look for the database file in the "filesDir" folder...
        dbPath = filesDirectoryFile.getAbsolutePath() + "/ia_database.db";

        File dbFile = new File( dbPath );
        return dbFile.exists();
    }

    /**
     * Returns the database path, copying the bundled raw resource there first if no file exists.
     * It returns "" when the context is missing or the copy fails. An existing file is returned
     * untouched, so a different bundled database never replaces it.
     */
    @SuppressWarnings( "resource" )
    public static String getOrCreateDatabase()
    {
        Context context = MainActivityLib.IAApplicationContext();

        // Ensure we have the required context object
        if( context == null ) {
            Log.e( "[PlatformInterface]", "Context must be set before accessing filesystem." );
            return "";
        }

        // Get the app's private files directory
        File filesDirectoryFile = context.getFilesDir();

        // Try to create the database file in the "filesDir" folder...
        String dbPath = filesDirectoryFile.getAbsolutePath() + "/ia_database.db";
        File dbFile = new File( dbPath );

        // If the database is does not presently exist, copy the one included with the app executable
        // to the place where we expect it to go...
        if ( !dbFile.exists() ) {
            try {
                int sourceDbId = s_useUnity ?  // Unity builds look the resource up through the Unity activity
                        UnityPlayer.currentActivity.getResources().getIdentifier("lib_ia_database", "raw", UnityPlayer.currentActivity.getPackageName()) :
                        R.raw.lib_ia_database;

                // Open included database
                InputStream inputStream = context.getResources().openRawResource( sourceDbId);
                OutputStream outputStream = new FileOutputStream( dbFile );

                // Transfer bytes from the inputStream to the outputStream
                byte[] buffer = new byte[1024];
                int length;
                while( (length = inputStream.read( buffer )) != -1 ) {
                    outputStream.write( buffer, 0, length );
                }

                // Close the streams
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch( IOException e ) {
                Log.e( "[PlatformInterface]", "Unable to copy included file <ia_database.db> to external storage." );
                e.printStackTrace();
                // A partly written copy would be taken for the database on the next call
                dbFile.delete();
                return "";
            }
        }

        // Return the path where we know the database lives.
        return dbFile.getAbsolutePath();
    }

    public static String getUid()
    {
        String uid;
        // Returns a random UUID kept under "guest_uid" in the "ia_analytics" preferences, creating
        // it when the stored value is empty. Later calls return the same value, unlike
        // generateUUID, which makes a new one each time. commit() writes synchronously, so the id
        // is on disk before this returns.
        Context context = MainActivityLib.IAApplicationContext();

        final SharedPreferences sharedPreferences = context.getSharedPreferences( "ia_analytics", Context.MODE_PRIVATE );
        uid = sharedPreferences.getString( "guest_uid", "" );
        if ( uid.equals("") ) {
            uid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString( "guest_uid", uid ).commit();
        }

        return uid;
    }
    public static String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the package's versionName, or "" if the package lookup throws NameNotFoundException.
     * RESTClient_JNI.getUserAgent puts this value into the user agent.
     */
    public static String getVersion()
    {
        String version = "";
        try {
            Context context = MainActivityLib.IAApplicationContext();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            version = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
    /**
     * Despite the name, this returns the same private files directory that holds the database, not
     * a separate temp folder. It returns "" when no context is set.
     */
    public static String getPrivateTempFolder()
    {
        Context context = MainActivityLib.IAApplicationContext();
        // Ensure we have the required context object
        if( context == null ) {
            Log.e( "[PlatformInterface]", "Context must be set before accessing filesystem." );
            return "";
        }

        // Get the app's private files directory
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Loads bs.keystore from private files, or starts an empty keystore when the file is absent,
     * and reads the ia_database entry. On the first call it generates a 256-bit AES key, stores it
     * and writes the keystore back; later calls reuse that key. The encoded key comes back as two
     * uppercase hex digits per byte, so 32 bytes give 64 characters (byte 0x0A becomes "0A"). Any
     * caught exception leaves the result null.
     */
    public static String getDatabaseKey() {
        String dbKeyStr = null;
        try {
            String keyStoreName = "bs.keystore";
            String keyAlias = "ia_database";

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            Context context = MainActivityLib.IAApplicationContext();
            try {
                FileInputStream fis = context.openFileInput(keyStoreName);
                keyStore.load(fis, null );
                fis.close();
            } catch(FileNotFoundException e) {
                // A KeyStore must be loaded before use or getKey throws KeyStoreException.
                // load(null, null) initialises it empty, so the key-creation branch below runs.
                keyStore.load(null, null);
            }

            // Attempt to load the stored keyAlias key.
            Key key = keyStore.getKey(keyAlias, null);

            // If no key is returned then we make a new one.
            if (key == null) {
                // create a new key and store it inside the keystore
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                key = keyGen.generateKey();
                keyStore.setKeyEntry(keyAlias, key, null, null);

                // Then save the keystore to a file.
                FileOutputStream fos = context.openFileOutput(keyStoreName, Context.MODE_PRIVATE);
                keyStore.store(fos, null );
                fos.close();
            }

            StringBuilder builder = new StringBuilder();
            for (byte b: key.getEncoded()) {
                builder.append(String.format("%02X", b));
            }
            dbKeyStr = builder.toString();
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (CertificateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return dbKeyStr;
    }

    /**
     * Hashes the package name and ANDROID_ID the way a 31-multiplier hashCode does: r = 31*(31*1 +
     * h(package)) + h(androidId). With hashes 2 and 3 this gives 31*33 + 3 = 1026. Large hashes
     * wrap on int overflow, so the result can be negative. It stays the same for a given app on a
     * given device.
     */
    public static String getABTestingID() {
        int r = 1;
        String packageName = MainActivityLib.IAApplicationContext().getPackageName();
        String androidId = Settings.Secure.getString(MainActivityLib.IAApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        r = 31 * r + packageName.hashCode();
        r = 31 * r + androidId.hashCode();
        return String.valueOf(r);
    }

    /**
     * Takes effect only if called before the getOrCreateDatabase call that finds no file. Once the
     * copy exists the flag changes nothing, and it is never reset to false.
     */
    public static void useUnityDatabase()
    {
        s_useUnity = true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than an Activity.
     */
    public static void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Context context = MainActivityLib.IAApplicationContext();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * With forUpload false, the UGC upload setting is turned off at once with no dialog. With
     * true, an AlertDialog is shown, so activityContext must be an Activity context. Yes sets the
     * setting true. No first dispatches EVT_TOGGLE_UPDATED with switchName UgcUploadToggle and
     * isSet false, so the toggle shows off again, then sets it false. Dismissing the dialog
     * without a button leaves the setting unchanged.
     */
    public static void promptForUgcOptIn(Context activityContext, boolean forUpload)
    {
        if(forUpload) {
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ChildDataManagerJNI.SetBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING, true);
                }
            };

            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Update the toggle button
                    final Map<String, String> eventData = new HashMap<String, String>();
                    eventData.put("switchName", "UgcUploadToggle");
                    eventData.put("isSet", "false");
                    DataManager.getInstance().dispatchEvent(DataManager.EVT_TOGGLE_UPDATED, eventData);

                    ChildDataManagerJNI.SetBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING, false);
                }
            };

            new AlertDialog.Builder(activityContext).setTitle(activityContext.getString(R.string.LIB_upload_child_creations_for_sharing))
                    .setMessage(activityContext.getString(R.string.LIB_ugc_optin_agreement))
                    .setNegativeButton(activityContext.getString(R.string.LIB_no_thanks), noListener)
                    .setPositiveButton(activityContext.getString(R.string.LIB_yes_i_agree), yesListener).show();

        } else {
            ChildDataManagerJNI.SetBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING, false);
        }
    }

    /**
     * Shows no UI itself; it broadcasts an intent whose action is the
     * LIB_INTENT_SHOW_CONNECTIVITY_PROMPT string resource, and a receiver listening for it shows
     * the prompt.
     */
    public static void displayConnectivityPrompt() {
        Context context = MainActivityLib.IAApplicationContext();

        Intent intent = new Intent(context.getString(R.string.LIB_INTENT_SHOW_CONNECTIVITY_PROMPT));
        context.sendBroadcast(intent);
    }

    public static boolean isOnline()
    {
        boolean isAlive = false;
        try {
            // Online only when a single ping of the server's host exits with 0. This blocks the
            // calling thread until ping finishes, and any exception gives false.
            Process p1 = java.lang.Runtime.getRuntime().exec("ping -c 1 " + Uri.parse(RESTClient_JNI.getServerUrl()).getHost());

            int returnVal = p1.waitFor();
            p1.destroy();
            isAlive = (returnVal==0);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return isAlive;

    }

}
