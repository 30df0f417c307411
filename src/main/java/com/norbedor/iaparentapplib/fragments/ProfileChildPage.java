/*
 * Shows one child's profile. onActivityCreated wires up the title group and the avatar listener,
 * marks the fragment ready, then calls updateView. updateView loads the child by the id in the
 * arguments and hands off to updateProfileDetails, which fills the title, the avatar selector, the
 * edit button and three grids of artifacts, pins and activities. updateView may run before the
 * view exists, so the m_activityCreated flag makes updateProfileDetails skip the UI until
 * onActivityCreated has run. onActivityCreated then calls updateView again so the page fills in.
 * setBackground relies on m_activity, which is only assigned in onActivityCreated.
 */
package com.norbedor.iaparentapplib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AvatarManager;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.helpers.LanguageUtils;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Artifact;
import com.norbedor.iaparentapplib.models.Avatar;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.ui.AvatarSelector;
import com.norbedor.iaparentapplib.ui.ProfileTitle;
import com.norbedor.iaparentapplib.ui.adapter.ActivityGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.adapter.ArtifactGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.adapter.PinGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.grid.ActivityGridSection;
import com.norbedor.iaparentapplib.ui.grid.ArtifactGridSection;
import com.norbedor.iaparentapplib.ui.grid.PinGridSection;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileChildPage extends FragmentTitle {

    private static final String LOG_TAG = "ProfileChildPage";

    /**
     * Assigned in onActivityCreated and null before that; setBackground and updateProfileDetails
     * both dereference it.
     */
    private MainActivityLib m_activity;
    private ProfileTitle m_profileTitleUI;
    /**
     * Profile last loaded by updateView; it keeps its previous value when the arguments carry no
     * child id.
     */
    private ChildProfile m_profile;
    /**
     * Becomes true at the end of onActivityCreated and gates updateProfileDetails, because the
     * views it looks up only exist by then.
     */
    private boolean m_activityCreated;

    private void initEditProfileButton() {
        ImageView edit = (ImageView)getView().findViewById(R.id.edit_profile_icon);
        final Context context = getActivity();
        // The listener reads m_profile at click time, not when it is installed, so it opens the
        // edit screen for whichever profile is loaded when the icon is tapped.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransitionManager.getInstance().goToEditChildProfile(context, m_profile);
            }
        });
    }

    private void updateProfileDetails(Bundle arguments) {
        // Returns without touching the page both before the view is set up and when no profile
        // could be loaded, so the page keeps whatever it showed before.
        if (!m_activityCreated || m_profile == null) return;

        View view = getView();

        m_profileTitleUI.init(m_profile.AvatarUrl, m_profile.FirstName);
        AvatarSelector selector = (AvatarSelector)getView().findViewById(R.id.profile_avatar_selector);
        selector.setSelectionToAvatarWithUrl(m_profile.AvatarUrl);

        updateTitleBar(arguments);

        initEditProfileButton();

        //Grab the child profile details
        Artifact[] artifacts = ChildDataManagerJNI.GetArtifactsForChild(m_profile.Id, -1, "");
        Pin[] pins = ChildDataManagerJNI.GetPinsForChild(m_profile.Id, -1, "");
        Activity[] activities = ChildDataManagerJNI.GetActivitiesForChild(m_profile.Id, -1, "");

        ArtifactGridSection artifactView = (ArtifactGridSection)view.findViewById(R.id.profile_child_artifacts);
        // Artifacts and activities are copied into ArrayLists, while pins reach their adapter as
        // the fixed-size list view over the returned array.
        ArtifactGridSectionAdapter artifactAdapter = new ArtifactGridSectionAdapter(new ArrayList<>(Arrays.asList(artifacts)));
        // Each section gets a heading built from the child's possessive first name, plus a string
        // resource that is shown when its list is empty.
        artifactView.setContent(LanguageUtils.MakePossessive(m_profile.FirstName) + " Disney Pelvaza", m_activity.getString(R.string.LIB_profile_child_artifacts_empty), artifactAdapter);

        PinGridSection pinView = (PinGridSection)view.findViewById(R.id.profile_child_pins);
        PinGridSectionAdapter pinAdapter = new PinGridSectionAdapter(Arrays.asList(pins));
        pinView.setContent(LanguageUtils.MakePossessive(m_profile.FirstName) + " Pins", m_activity.getString(R.string.LIB_profile_pins_empty), pinAdapter);

        ActivityGridSection activityView = (ActivityGridSection)view.findViewById(R.id.profile_child_activities);
        ActivityGridSectionAdapter actAdapter = new ActivityGridSectionAdapter(new ArrayList<>(Arrays.asList(activities)));
        activityView.setContent(LanguageUtils.MakePossessive(m_profile.FirstName)+ " Activities", m_activity.getString(R.string.LIB_profile_child_child_activity_empty), actAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        m_activity = (MainActivityLib)getActivity();

        m_profileTitleUI = (ProfileTitle)getView().findViewById(R.id.profile_child_title_group);
        m_profileTitleUI.setIsForChildProfile(true);

        //Avatar Selector
        m_profileTitleUI.setAvatarSelectedListener(new AvatarSelector.AvatarSelectedListener() {
            @Override
            public void onAvatarSelected(final Avatar avatar) {
                // The avatar is saved on a background thread while the title is updated at once,
                // so the UI shows the new avatar without waiting for the save; the thread reads
                // m_profile when it runs, not when it is created.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        AvatarManager.getInstance().setAvatarForChild(m_profile, avatar);
                    }
                };
                thread.start();

                m_profileTitleUI.hideAvatarSelector();
                m_profileTitleUI.setAvatar(avatar.SmallAvatarUrl);
            }
        });


        // Set before updateView so that updateProfileDetails passes its guard on this first call
        // and draws the page.
        m_activityCreated = true;
        updateView(this.getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.lib_profile_child_page, container, false);
    }

    @Override
    protected void setBackground() {
        m_activity.findViewById(R.id.fragment_container).setBackgroundResource(R.drawable.lib_background_childprofile);
    }

    @Override
    public void updateView(Bundle arguments) {
        // Expects a non-null arguments bundle; when the CHILD_ID entry is missing the error is
        // logged and the previously loaded profile, if any, is drawn again.
        String profileId = arguments.getString(FragmentArgumentNames.CHILD_ID, null);
        if (profileId == null) {
            Log.e(LOG_TAG, "No child id argument provided to fragment");
        } else {
            m_profile = ChildDataManagerJNI.GetChildProfile(profileId);
        }

        updateProfileDetails(arguments);

    }

}
