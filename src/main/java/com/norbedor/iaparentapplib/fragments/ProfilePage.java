/*
 * Shows the signed-in parent's profile: their name and avatar, a grid of child thumbnails ending
 * in an add-child tile, the parent's pins, and their favourites split into news-feed and child
 * activities. onActivityCreated builds all of this once and subscribes the fragment to the
 * child-profiles-loaded and child-saved events. handleEvent answers either event by rebuilding
 * only the child grid through populateChildGrid, and onDestroyView unsubscribes. populateChildGrid
 * depends on m_context and m_childView, both assigned in onActivityCreated before its first call
 * there.
 */
package com.norbedor.iaparentapplib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AvatarManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.helpers.OnNavLinkClicked;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Avatar;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.models.User;
import com.norbedor.iaparentapplib.ui.AvatarSelector;
import com.norbedor.iaparentapplib.ui.ProfileThumbnail;
import com.norbedor.iaparentapplib.ui.ProfileTitle;
import com.norbedor.iaparentapplib.ui.adapter.ActivityGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.adapter.PinGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.grid.ActivityGridSection;
import com.norbedor.iaparentapplib.ui.grid.PinGridSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProfilePage extends FragmentTitle implements EventListener {

    /**
     * Activity context captured in onActivityCreated; it is used to inflate thumbnails and to read
     * string resources.
     */
    private Context m_context;
    private ProfileTitle m_profileTitleUI;
    /**
     * Grid of child thumbnails, rebuilt from scratch on every populateChildGrid call.
     */
    private GridLayout m_childView;

    @Override
    public void handleEvent(String eventName, Map<String, String> args) {
        // Both events lead to the same full rebuild, so a saved edit to a child shows up the same
        // way a fresh load does.
        if (eventName.equals(DataManager.EVT_ChildProfilesLoaded) ||
                eventName.equals(DataManager.EVT_ChildSaved)) {
            populateChildGrid();
        }

    }

    /**
     * Appends one thumbnail per profile in the order returned, without clearing the grid first.
     * populateChildGrid clears before calling this, so calling it on its own would add a second
     * set of tiles after the existing ones.
     */
    public void loadChildProfiles() {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        ChildProfile[] profiles = ChildDataManagerJNI.GetChildProfiles();
        for (int i=0; i<profiles.length; i++) {
            final ChildProfile profile = profiles[i];
            // Each thumbnail is inflated without a parent and attached to the grid afterwards by
            // addView.
            ProfileThumbnail view = (ProfileThumbnail)inflater.inflate(R.layout.lib_profile_thumbnail, null);
            view.init(profile);
            m_childView.addView(view);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here and removed in onDestroyView under the same event names, so the fragment
        // stops getting rebuild events once its view is destroyed.
        DataManager.getInstance().addListener(DataManager.EVT_ChildProfilesLoaded, this);
        DataManager.getInstance().addListener(DataManager.EVT_ChildSaved, this);

        View view = getView();
        m_context = getActivity();

        //Set the default values as a fallback
        String avatarUrl = "http://cdn.example/assets/default_avatar.png";
        String name = "My Profile";
        //Now set values from the login manager
        User currentUser = LoginManager.getInstance().getCurrentUser();
        // With no current user, both defaults stay; a user without an avatar keeps the default
        // image but shows their own name.
        if (currentUser != null) {
            if (currentUser.UserAvatar != null) {
                avatarUrl = currentUser.UserAvatar.SmallAvatarUrl;
            }
            name = currentUser.Name;
        }

        AvatarSelector selector = (AvatarSelector)getView().findViewById(R.id.profile_avatar_selector);

        // The selector is pointed at the same URL that the title shows, so its current choice
        // matches the displayed avatar.
        selector.setSelectionToAvatarWithUrl(avatarUrl);

        //Set the user name and avatar
        m_profileTitleUI = (ProfileTitle)view.findViewById(R.id.profile_title_group);
        m_profileTitleUI.init(avatarUrl, name);

        //Register for the selected avatar
        m_profileTitleUI.setAvatarSelectedListener(new AvatarSelector.AvatarSelectedListener() {
            @Override
            public void onAvatarSelected(Avatar selectedAvatar) {
                // Only the avatar id is passed on; nothing in this listener changes the title or
                // hides the selector.
                AvatarManager.getInstance().setAvatarForCurrentUser(selectedAvatar.AvatarId);
            }
        });


        m_childView = (GridLayout)view.findViewById(R.id.child_grid);

        // The grid always ends with the add-child tile, even when there are no child profiles.
        populateChildGrid();

        //Populate the goodies
        Pin[] pins = ChildDataManagerJNI.GetPinsForParent(-1, "");
        PinGridSection pinView = (PinGridSection)view.findViewById(R.id.profile_pins);
        PinGridSectionAdapter pinAdapter = new PinGridSectionAdapter(new ArrayList<Pin>(Arrays.asList(pins)));
        pinView.setContent(m_context.getString(R.string.LIB_profile_pins_header), m_context.getString(R.string.LIB_profile_pins_empty), pinAdapter);

        //Activities
        Activity[] activities = DataManagerJNI.GetFavourites();
        // Favourites are split by IsChildActivity. For example, three favourites of which one is a
        // child activity give one entry in the child section and two in the news feed section.
        List<Activity> childActivities = new ArrayList<>();
        List<Activity> newsFeedAcivities = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity.IsChildActivity()) {
                childActivities.add(activity);
            }
            else {
                newsFeedAcivities.add(activity);
            }
        }

        ActivityGridSection newsFeedview = (ActivityGridSection)view.findViewById(R.id.profile_newsfeed_favourites);
        ActivityGridSectionAdapter newsFeedadapter = new ActivityGridSectionAdapter(newsFeedAcivities);
        newsFeedview.setContent(m_context.getString(R.string.LIB_profile_news_feed_header), m_context.getString(R.string.LIB_profile_news_feed_empty), newsFeedadapter);

        ActivityGridSection childview = (ActivityGridSection)view.findViewById(R.id.profile_child_favourites);
        ActivityGridSectionAdapter childadapter = new ActivityGridSectionAdapter(childActivities);
        childview.setContent(m_context.getString(R.string.LIB_profile_child_activity_header), m_context.getString(R.string.LIB_profile_child_activity_empty), childadapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.lib_profile_page, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        DataManager.getInstance().removeListener(DataManager.EVT_ChildProfilesLoaded, this);
        DataManager.getInstance().removeListener(DataManager.EVT_ChildSaved, this);

    }


    public void populateChildGrid() {

        // Clearing first stops repeated events from stacking duplicate thumbnails.
        m_childView.removeAllViews();

        loadChildProfiles();

        LayoutInflater inflater = LayoutInflater.from(m_context);
        ProfileThumbnail view = (ProfileThumbnail)inflater.inflate(R.layout.lib_profile_thumbnail, null);
        // The add-child tile takes a drawable and label instead of a profile; its click goes
        // through OnNavLinkClicked to EditChild, using a page title read from resources.
        view.init(R.drawable.lib_add_child, m_context.getString(R.string.LIB_profile_add_child));
        view.setOnClickListener(new OnNavLinkClicked(
                new TransitionDetails(m_context.getString(R.string.LIB_page_name_my_profile_add_a_child), EditChild.class)));

        m_childView.addView(view);

    }
}
