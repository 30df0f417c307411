/*
 * Builds an Android send intent for email-style sharing from an EmailShareable and launches it
 * through a system chooser from the held Activity; isAvailable reports true unconditionally.
 */
package com.norbedor.iaparentapplib.sharing.providers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class EmailSharing implements SharingProvider {
    private Activity m_activity;

    public EmailSharing(final Activity activity) {
        m_activity = activity;
    }

    public void share(EmailShareable emailShareable) {

    	File file = emailShareable.getImageFile();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailShareable.getSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailShareable.getBody());
        
        // The attachment is optional: with no image file the intent carries only the subject and
        // the HTML body.
        if (file != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        m_activity.startActivityForResult(Intent.createChooser(sendIntent, "Email:"), 0);
    }
    
    @Override
    public boolean isAvailable() {
        return true;
    }
}
