package com.norbedor.iaparentapplib.sharing.providers;

/*
 * All classes that wish to use sharing.PinterestSharing must implement this interface
 */
public interface Pinable {
    String getDescription();
    /**
     * Both are URLs handed to PinIt, not local files.
     */
    String getImageURL();
    String getSourceURL();
}
