package com.norbedor.iaparentapplib.sharing.providers;

/*
 * All classes that wish to use sharing.FacebookSharing must implement this interface
 */
public interface FacebookPostable {
    /**
     * These values feed both the native share dialog and the web feed dialog.
     */
    String getTitle();
    String getDescription();
    String getCaption();
    String getLink();
    String getPictureURL();
}
