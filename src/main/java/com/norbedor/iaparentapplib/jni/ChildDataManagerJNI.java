/*
 * Declares the native bridge for per-child and parent data: activities, artifacts, child profiles,
 * entitlements, pins, shop items and app settings. All data work happens in native code. The only
 * Java logic is GetTriStateBooleanSetting, which turns the int from
 * GetTriStateBooleanSettingInternal into a TristateBoolean. The list getters pair a count with the
 * id of a previously received item. The string constants are keys for the boolean and int setting
 * calls.
 */
package com.norbedor.iaparentapplib.jni;

import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Artifact;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.Entitlement;
import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.models.PinTemplate;
import com.norbedor.iaparentapplib.models.ShopItem;

public class ChildDataManagerJNI
{
    /**
     * NotSet keeps "never stored" apart from an explicit False, which a plain boolean setting
     * cannot express.
     */
    public enum TristateBoolean { NotSet, False, True }

    /**
     * Setting key names passed as keyName to the Get/Set setting natives below.
     * PlatformInterface_JNI.promptForUgcOptIn writes UGC_UPLOAD_ENABLED_SETTING through
     * SetBooleanSetting.
     */
    public static final String CHILD_TIME_LIMIT_SETTING = "ChildTimeLimit";
    public static final String NOTIFICATION_ENABLED_SETTING = "NotificationEnabled";
    public static final String UGC_UPLOAD_ENABLED_SETTING = "UgcUploadEnabled";

    public static native void RefreshData(String eventName);

    // Activities
    public static native Activity[]     GetActivitiesForChild(String childId, int numToReturn, String lastReceivedActivityId);
    public static native Activity[]     GetActivitiesForAllChildren(int numToReturn, String lastReceivedActivityId);
    public static native Activity       GetActivity(String activityId);
    public static native boolean        HasAwardedHigh5ForActivity(Activity activityToCheck);


    // Artifacts
    public static native Artifact[] GetArtifactsForChild(String childId, int numToReturn, String lastReceivedArtifactId);


    // Child Profiles
    public static native ChildProfile       GetChildProfile(String childId);
    public static native ChildProfile[]     GetChildProfiles();
    public static native void               SaveChildProfile(ChildProfile childProfile, String eventName);


    // Entitlements
    public static native Entitlement[]  GetEntitlements();
    public static native boolean        HasEntitlement(String entitlementID);
    public static native void           GiveEntitlement(String entitlementID);


    // Pins
    public static native Pin[]              GetPinsForChild(String childId, int numToReturn, String lastReceivedPinId);
    public static native Pin[]              GetPinsForParent(int numToReturn, String lastReceivedPinId);
    public static native Pin                GetPinWithId(String pinId);
    public static native PinTemplate        GetDetailsForPin(String pinId);
    public static native void               ClaimPinForParentAndAllChildren(PinTemplate pinTemplate);


    // Shop Items
    public static native ShopItem[]                     GetShopItems();
    /**
     * The purchase response goes in as a raw int, but GetRecordedPurchaseResponseForShopItem hands
     * it back as a ShopItem.ShopItemPurchaseState, so callers must pass an int the native side can
     * map to that enum.
     */
    public static native void                           SaveRecordedPurchaseResponseForShopItem(String shopItemId, int responseType);
    public static native ShopItem.ShopItemPurchaseState GetRecordedPurchaseResponseForShopItem(String shopItemId);


    // Iamparent settings
    public static native boolean GetBooleanSetting(String keyName);
    public static native void    SetBooleanSetting(String keyName, boolean value);
    public static native int     GetIntSetting(String keyName);
    public static native void    SetIntSetting(String keyName, int value);


    // Maps the native int value (0 = not set, 1 = false, otherwise true) to a TristateBoolean
    public static TristateBoolean  GetTriStateBooleanSetting(String keyName)
    {
        // For example, a native 2 or -1 both end up as True, because only 0 and 1 are singled out.
        int value = GetTriStateBooleanSettingInternal(keyName);
        if(value == 0) return TristateBoolean.NotSet;
        else if(value == 1) return TristateBoolean.False;
        else return TristateBoolean.True;
    }

    /**
     * Public raw form of the tri-state setting. Java callers wanting the enum should go through
     * GetTriStateBooleanSetting so the 0/1/other mapping stays in one place.
     */
    public static native int GetTriStateBooleanSettingInternal(String keyName);

}
