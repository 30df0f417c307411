package com.norbedor.iaparentapplib.sharing.providers;

import java.io.File;

/*
 * All classes that wish to use sharing.InstagramSharing must implement this interface
 */
public interface InstagramShareable {
    String getCaption();
    /**
     * May return null. InstagramSharing then shows an unavailable toast.
     */
    File getImageFile();
}
