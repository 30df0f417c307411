/*
 * Switches between the Unity game activity and the parent portal activity and forwards portal
 * actions to native callbacks. IsParentPortalActive is the shared state: SwitchToParentApp sets
 * it, while closing, returning to the game and opening the shop clear it, and ResumeParentApp
 * reopens the portal only while it is set. Return, shop and artifact actions are logged through
 * AnalyticsManager before the native callback runs.
 */
package com.norbedor.iaparentapplib.helpers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.controllers.AnalyticsManager;
import com.norbedor.iaparentapplib.models.Artifact;
import com.unity3d.player.UnityPlayer;

public class PPAppHelper {

    /**
     * Read and written from several threads and posted tasks without synchronisation.
     */
    public static Boolean IsParentPortalActive = false;

    public static void CloseMainActivity () {
        // Posted to the main looper so the activity can be finished from any calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainActivityLib.GetInstance() != null) {
                    MainActivityLib.hideLoadingMask();

                    IsParentPortalActive = false;

                    MainActivityLib.GetInstance().finish();
                }
            }
        });
    }

    /**
     * Does nothing unless the portal was open, so it only restores a portal the user had left.
     */
    public static void ResumeParentApp(final boolean isChildApp) {
        if (IsParentPortalActive)
        {
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one; the switch runs 400 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PPAppHelper.SwitchToParentApp(isChildApp);
                }
            }, 400);
        }
    }

    public static void ReturnToGame() {
        //Close the more page.
        if (MainActivityLib.GetInstance() != null) {
            MainActivityLib.GetInstance().finish();
        }

        AnalyticsManager.LogParentPortalAction("return_to_games", "", "");

        IsParentPortalActive = false;

        PPAppNativeHelper.ParentAPICloseCallback();
    }

    public static void SwitchToParentApp (boolean isChildApp) {
        Intent intent = new Intent(UnityPlayer.currentActivity, MainActivityLib.class);
        intent.putExtra("IsRunningInsideChildApp", isChildApp);
        // REORDER_TO_FRONT brings an existing MainActivityLib instance forward instead of stacking
        // a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        IsParentPortalActive = true;

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void SwitchToShop () {
        //Close the more page.
        if (MainActivityLib.GetInstance() != null) {
            MainActivityLib.GetInstance().finish();
        }

        AnalyticsManager.LogParentPortalAction("open_shop", "", "");

        IsParentPortalActive = false;

        PPAppNativeHelper.ShopViewerCallback();
    }

    public static void ViewArtifact(final Artifact artifact) {
        if (MainActivityLib.GetInstance() != null) {
            MainActivityLib.showLoadingMask();
        }

        AnalyticsManager.LogParentPortalAction("profile_page_open_artifact", artifact.Id, "");

        // The native callback runs on a new thread, so the calling thread is not held up while the
        // loading mask shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PPAppNativeHelper.ArtifactViewerCallback(artifact.Id);
            }
        }).start();
    }

}
