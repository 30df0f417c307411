/*
 * Routes every page request in the portal to MainActivityLib by packing a TransitionDetails bundle
 * into an intent, and starts that activity from the game's Unity activity when the portal is
 * closed. Pages that need a signed-in user go through displayLogInPrompt, which holds the request
 * in m_transitionToDetails. The constructor registers for DataManager's EVT_LoggedIn, and
 * handleEvent then opens the held page and clears it. goToDeepLink maps slash-separated
 * destination strings onto the same go-to methods. The remaining helpers read or trim the fragment
 * back stack, or start the tutorial and referral store from the running MainActivityLib.
 */
package com.norbedor.iaparentapplib.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.Tutorial;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.fragments.CategoryNewsFeed;
import com.norbedor.iaparentapplib.fragments.EditChild;
import com.norbedor.iaparentapplib.fragments.Favorites;
import com.norbedor.iaparentapplib.fragments.FragmentArgumentNames;
import com.norbedor.iaparentapplib.fragments.NewsFeed;
import com.norbedor.iaparentapplib.fragments.NewsFeedDetail;
import com.norbedor.iaparentapplib.fragments.ProfileChildPage;
import com.norbedor.iaparentapplib.fragments.ProfilePage;
import com.norbedor.iaparentapplib.helpers.LanguageUtils;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.unity3d.player.UnityPlayer;
import com.velvilix.referralstore.DMNReferralStoreActivity;

import java.util.Map;

/**
 * Class that takes care of all transitions in the app. All transitions should go through
 * the Controller as it will determine if they are appropriate for the
 * user's current state
 */
public class TransitionManager implements EventListener
{
    /**
     * Lazily created by getInstance. The dispatcher keeps listeners only through weak references,
     * so this static field is what keeps the registered instance reachable for login events.
     */
    private static TransitionManager   s_instance = null ;


    /**
     * Each instance registers itself for EVT_LoggedIn. Without this, a page held by
     * displayLogInPrompt would never open after sign-in.
     */
    public TransitionManager()
    {
        DataManager.getInstance().addListener(DataManager.EVT_LoggedIn, this);
    }


    /**
     * This functions must only be called inside openPage() and nowhere else!
     *
     * @param bundle
     */
    private void createActivity(Bundle bundle)
    {
        // Set up the FragmentActivity that will host everything
        // (while it is closed, from the game: a push opened with a deep link)
        Context context = MainActivityLib.GetInstance() != null ? MainActivityLib.GetInstance() : UnityPlayer.currentActivity;
        // Every page request ends up as extras on an intent to MainActivityLib, whichever context
        // starts it.
        Intent intent = new Intent(context, MainActivityLib.class);

        // The bundle is copied in before the extra below, so "IsRunningInsideChildApp" overrides
        // any key of the same name in the bundle.
        intent.putExtras(bundle);

        // Reuse the existing Activity if it is already at the top of the stack
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (MainActivityLib.GetInstance() == null) {
            // Opened inside the game, as its parents' button does (PPAppHelper.SwitchToParentApp)
            intent.putExtra("IsRunningInsideChildApp", true);
            PPAppHelper.IsParentPortalActive = true;
        }

        context.startActivity(intent);
    }


    private void displayLogInPrompt(TransitionDetails transitionToDetails, Context context)
    {
        // Any page held from an earlier prompt is replaced. handleEvent opens this one once
        // EVT_LoggedIn arrives.
        m_transitionToDetails = transitionToDetails;
        if (MainActivityLib.GetInstance() == null) {
            // The portal is closed (a push opened from the game): it opens on its news feed and shows the prompt there
            TransitionDetails newsFeedDetails = new TransitionDetails(null, NewsFeed.class, MainActivityLib.TRANSITION_CLEAR_BACKSTACK, MainActivityLib.TRANSITION_SHOW_FAV) ;
            // The event-name constant doubles as the bundle key that asks the opened news feed to
            // show the prompt.
            newsFeedDetails.getBundle().putBoolean(DataManager.EVT_DisplayLoginPrompt, true) ;
            openPage(newsFeedDetails) ;
        } else {
            // With the portal running, the prompt is shown over the given context, and the held
            // page waits for the login event.
            LoginManager.getInstance().displayLogInPrompt(context) ;
        }
    }


    public static TransitionManager getInstance()
    {
        // Created on first call with no locking.
        if (s_instance == null) {
            s_instance = new TransitionManager() ;
        }

        return s_instance ;
    }


    private void goToProfile(Context context, boolean clearPreviousActivities)
    {
        TransitionDetails transitionToDetails = null ;

        // clearPreviousActivities is one of MainActivityLib's TRANSITION_CLEAR_BACKSTACK or
        // TRANSITION_KEEP_BACKSTACK, passed by the two public wrappers.
        transitionToDetails = new TransitionDetails(context.getString(R.string.LIB_page_name_my_profile), ProfilePage.class, clearPreviousActivities) ;

        // Signed-in users go straight to the page. Others get the prompt, and the page opens after
        // login.
        if (LoginManager.getInstance().isLoggedIn()) {
            openPage(transitionToDetails) ;
        } else {
            displayLogInPrompt(transitionToDetails, context) ;
        }
    }


    public void clearBackStackAndGoToProfile(Context context)
    {
        goToProfile(context, MainActivityLib.TRANSITION_CLEAR_BACKSTACK) ;
    }


    public void clearBackStackStayOnCurrentPage()
    {
        Fragment fragment = null;
        // Requires a running MainActivityLib.
        FragmentManager fragmentManager = MainActivityLib.GetInstance().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        // Starts at 1, so the fragment of the first entry stays. For entries A, B, C, the
        // fragments tagged B and C are removed. Each entry's name is used as a fragment tag, so
        // entries must be named after their fragment's tag. The entries themselves are not popped.
        for (int i = 1; i < fragmentManager.getBackStackEntryCount() ; i++) 
        {
            fragment = fragmentManager.findFragmentByTag( fragmentManager.getBackStackEntryAt(i).getName() );
            transaction.remove(fragment);
        }
        
        // commit() schedules the removals rather than running them immediately.
        transaction.commit();
    }


    public String getCurrentScreen()
    {
        FragmentManager fragmentManager = MainActivityLib.GetInstance().getSupportFragmentManager() ;
        String screenName = "" ;
        // Reports the simple class name of whatever fills R.id.fragment_container, e.g.
        // "NewsFeed".
        Fragment currentFrag = fragmentManager.findFragmentById(R.id.fragment_container) ;

        screenName = currentFrag.getClass().getSimpleName() ;

        return screenName ;
    }


    public void goToCategoryNewsFeed(Context context, String categoryId)
    {
        TransitionDetails transitionToDetails ;

        // The category id goes in the slot the other calls fill with a page title.
        transitionToDetails = new TransitionDetails(categoryId, CategoryNewsFeed.class) ;

        openPage(transitionToDetails) ;
    }


    public void goToChildProfile(Context context, ChildProfile childProfile)
    {
        TransitionDetails transitionToDetails ;
        Bundle bundle ;

        transitionToDetails = new TransitionDetails(childProfile.FirstName, ProfileChildPage.class) ;
        bundle = transitionToDetails.getBundle() ;
        // The child page reads its child under CHILD_ID.
        bundle.putString(FragmentArgumentNames.CHILD_ID, childProfile.Id) ;

        openPage(transitionToDetails) ;
    }


    public void goToDeepLink(String destination, Context context)
    {
        // String.split drops trailing empty parts, so "home/" gives ["home"]. "childprofile/42"
        // gives ["childprofile", "42"], and "a/b/c" has three parts and falls through to the news
        // feed.
        String[] destList = destination.split("/") ;
        ChildProfile childProfile ;
        Activity activity ;


        // A single word not matched below, including the empty string, opens nothing.
        if (destList.length == 1) {
            if (destList[0].equals("home")) {
                goToNewsFeed(context) ;
            } else if (destList[0].equals("signin")) {
                // The page already held back, if any, stays held
                displayLogInPrompt(m_transitionToDetails, context) ;
            } else if(destList[0].equals("parentprofile")) {
                goToProfile(context) ;
            } else if (destList[0].equals("store")) {
            }
        } else if (destList.length == 2) {
            if (destList[0].equals("childprofile")) {
                // The id after the slash is resolved through the native child data before opening.
                childProfile = ChildDataManagerJNI.GetChildProfile(destList[1]) ;
                goToChildProfile(context, childProfile) ;
            } else if (destList[0].equals("newsfeed")) {
                // The id after "newsfeed/" names the article, which is looked up natively.
                activity = DataManagerJNI.GetActivity(destList[1]) ;
                goToNewsFeedDetail(activity);
            } else if (destList[0].equals("store")) {
                PPAppHelper.SwitchToShop() ;
            }
        } else {
            goToNewsFeed(context) ;
        }
    }


    public void goToEditChildProfile(Context context, ChildProfile childProfile)
    {
        TransitionDetails transitionToDetails ;
        Bundle bundle ;
        String title ;


        // The localized format string receives the child's first name made possessive by
        // LanguageUtils.
        title = String.format(context.getString(R.string.LIB_edit_child_profile), LanguageUtils.MakePossessive(childProfile.FirstName)) ;
        transitionToDetails = new TransitionDetails(title, EditChild.class) ;
        bundle = transitionToDetails.getBundle() ;
        bundle.putString(FragmentArgumentNames.CHILD_ID, childProfile.Id);

        openPage(transitionToDetails);
    }


    public void goToFavorites(Context context) 
    {
        TransitionDetails transitionToDetails = null ;

        // Favorites clears the back stack and needs a signed-in user.
        transitionToDetails = new TransitionDetails(context.getString(R.string.LIB_page_name_favorites), Favorites.class, MainActivityLib.TRANSITION_CLEAR_BACKSTACK) ;

        if (LoginManager.getInstance().isLoggedIn()) {
            openPage(transitionToDetails) ;
        } else {
            displayLogInPrompt(transitionToDetails, context);
        }
    }


    public void goToNewsFeed(Context context) 
    {
        TransitionDetails transitionToDetails ;

        // No title is given, and TRANSITION_SHOW_FAV is passed along with clearing the back stack.
        transitionToDetails = new TransitionDetails(null, NewsFeed.class, MainActivityLib.TRANSITION_CLEAR_BACKSTACK, MainActivityLib.TRANSITION_SHOW_FAV) ;

        openPage(transitionToDetails);
    }


    public void goToNewsFeedDetail(Activity activity)
    {
        Bundle bundle ;
        TransitionDetails transitionToDetails ;

        transitionToDetails = new TransitionDetails(activity.Title, NewsFeedDetail.class) ;
        bundle = transitionToDetails.getBundle() ;

        bundle.putString(FragmentArgumentNames.ACTIVITY_ID, activity.Id);
        
        // The article open is logged before the page is requested.
        AnalyticsManager.LogParentPortalAction("open_article", activity.Id, activity.Title);
        
        openPage(transitionToDetails);
    }


    public void goToProfile(Context context) 
    {
        // Unlike clearBackStackAndGoToProfile, this keeps earlier pages on the back stack.
        goToProfile(context, MainActivityLib.TRANSITION_KEEP_BACKSTACK) ;
    }


    @Override
    public void handleEvent(String eventName, Map<String, String> properties)
    {
        // Only login is handled, because the constructor registers for nothing else.
        if (eventName.equals(DataManager.EVT_LoggedIn))
        {
            if (m_transitionToDetails != null)
            {
                // The page is opened before the field is cleared. A second login event then finds
                // null and opens nothing.
                openPage(m_transitionToDetails);
                m_transitionToDetails = null;
            }
        }
    }


    public void openPage(TransitionDetails details)
    {
        // Only the bundle reaches the activity, so whatever a TransitionDetails must convey has to
        // live in it.
        createActivity(details.getBundle()) ;
    }


    public void openReferralStore()
    {
        Bundle bundle = new Bundle() ;
        Intent intent ;


        // A JVM system property, if set, takes precedence over the string resource for each store
        // URL.
        bundle.putString("boot_url", System.getProperty("referralstore_boot_url", MainActivityLib.GetInstance().getString(R.string.referralstore_boot_url))) ;
        bundle.putString("gcs_url", System.getProperty("referralstore_gcs_url", MainActivityLib.GetInstance().getString(R.string.referralstore_gcs_url))) ;
        bundle.putString("app_id", MainActivityLib.GetInstance().getPackageName()) ;

        intent = new Intent(MainActivityLib.GetInstance(), DMNReferralStoreActivity.class);
        intent.putExtras(bundle);
        MainActivityLib.GetInstance().startActivity(intent) ;
    }


    public void openTutorial()
    {
        // Needs a running MainActivityLib as context.
        Intent tutorialIntent = new Intent(MainActivityLib.GetInstance(), Tutorial.class);
        MainActivityLib.GetInstance().startActivity(tutorialIntent);
    }


    /**
     * The page waiting for sign-in, or null when none is pending.
     */
    private TransitionDetails m_transitionToDetails;
}
