package com.norbedor.iaparentapplib.sharing.providers;

import android.text.Spanned;

import java.io.File;

/*
 * All classes that wish to use sharing.EmailSharing must implement this interface
 */
public interface EmailShareable {
    /**
     * Sent as EXTRA_TEXT of a text/html intent, so formatting spans carry over.
     */
    Spanned getBody();
    /**
     * May return null, in which case the email is sent without an attachment.
     */
    File getImageFile();
    String getSubject();
    
}
