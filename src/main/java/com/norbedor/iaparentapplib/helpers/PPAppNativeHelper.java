/*
 * Declares callbacks implemented in native code that the Java side calls to report shop, artifact,
 * purchase and close actions; each call needs the native implementation loaded, or it throws
 * UnsatisfiedLinkError.
 */
package com.norbedor.iaparentapplib.helpers;

public class PPAppNativeHelper {
    public static native void IsShopAvailableCallback(boolean isAvailable);
    public static native void ArtifactViewerCallback(String artifactId);
    public static native void ShopViewerCallback();
    public static native void ParentAPICloseCallback();
    public static native void PurchaseShopItemCallback(int itemId);
    public static native void RestorePurchasesCallback(boolean finishedSuccessfully);

}
