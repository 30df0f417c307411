/*
 * Builds the settings screen: once the activity exists it wires navigation links, the sign-out and
 * intro buttons, two toggles and a daily time-limit spinner, each seeded from settings read
 * through ChildDataManagerJNI. Changes to the notification toggle and the spinner are written back
 * to those settings on a background AsyncTask. Login state gates both toggles: a logged-out click
 * shows the login prompt and unchecks the toggle. While the view exists the fragment listens to
 * DataManager for login, logout and toggle-update events and refreshes its widgets in handleEvent.
 */
package com.norbedor.iaparentapplib.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.helpers.OnNavLinkClicked;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings extends FragmentTitle implements EventListener {
    private ToggleButton m_ugcToggle;
    private ToggleButton m_pushNotificationsToggle;
    private Spinner m_dailyTimeLimitPicker;
    /**
     * Values parsed from the spinner string array, in the same order as the spinner labels, so an
     * index here is a spinner position; used to map the stored ChildTimeLimit back to a selection.
     */
    private List<Integer> m_timeIntervalValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.lib_settings, container, false);
        return v;
    }

    /**
     * Needs getView(), so it is only called from onActivityCreated, after onCreateView has
     * returned the layout.
     */
    private void initLogoutButton() {
        View btnLogOut = getView().findViewById(R.id.settings_btn_sign_out);
        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().displayLogOutPrompt(Settings.this.getActivity());
            }
        });
    }

    private void initIntroButton() {
        View btnIntro = getView().findViewById(R.id.settings_btn_intro);
        btnIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitionManager.getInstance().openTutorial();
            }
        });
    }

    /**
     * ToggleButton flips its checked state before onClick runs, so isChecked() inside the listener
     * is the state the user just chose.
     */
    private void initUgcToggle() {
        m_ugcToggle = (ToggleButton) getView().findViewById(R.id.settings_ugc_toggle);
        boolean isUgcUploadEnabled = ChildDataManagerJNI.GetBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING);
        m_ugcToggle.setChecked(isUgcUploadEnabled);

        m_ugcToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LoginManager.getInstance().isLoggedIn()) {
                    LoginManager.getInstance().displayLogInPrompt(MainActivityLib.GetInstance());
                    // Forcing the toggle off keeps it from ever showing on without a session.
                    m_ugcToggle.setChecked(false);
                }
                else {
                    // No setting is written here; the toggle is resynced later when DataManager
                    // sends EVT_TOGGLE_UPDATED for "UgcUploadToggle".
                    PlatformInterface_JNI.promptForUgcOptIn(Settings.this.getActivity(), m_ugcToggle.isChecked());
                }
            }
        });
    }

    private void initPushNotificationsToggle() {
        m_pushNotificationsToggle = (ToggleButton) getView().findViewById(R.id.settings_push_notifications_toggle);
        boolean isNotificationEnabled = ChildDataManagerJNI.GetBooleanSetting("NotificationEnabled");
        // Shown checked only when the stored flag is set and a user is logged in, so a logged-out
        // user always sees it off.
        m_pushNotificationsToggle.setChecked(isNotificationEnabled && LoginManager.getInstance().isLoggedIn());

        m_pushNotificationsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    // The setting is written off the UI thread, and only while logged in.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            ChildDataManagerJNI.SetBooleanSetting("NotificationEnabled", m_pushNotificationsToggle.isChecked());
                            return null;
                        }
                    }.execute();
                }
                else {
                    LoginManager.getInstance().displayLogInPrompt(Settings.this.getActivity());
                    m_pushNotificationsToggle.setChecked(false);
                }
            }
        });

        // In the child app the whole section is hidden, although the listener above stays
        // attached.
        if (MainActivityLib.IsRunningInChildApp) {
            View section = getView().findViewById(R.id.settings_push_notifications_section);
            section.setVisibility(View.GONE);
        }
    }

    /**
     * Builds three parallel structures from one string array: the label list feeds the adapter,
     * m_timeIntervalValues maps a stored value to a position, and the map turns a chosen label
     * back into its value.
     */
    private void initTimeLimitPicker() {
        m_dailyTimeLimitPicker = (Spinner) getView().findViewById(R.id.settings_time_limit_picker);

        // Each entry has the form "label|value"
        String[] timeIntervalStringValues = getResources().getStringArray(R.array.LIB_settings_spinner_values);
        final List<String> timeIntervalLabels = new ArrayList<String>();
        m_timeIntervalValues = new ArrayList<Integer>();
        final Map<String, Integer> pickerValuesByLabel = new HashMap<String, Integer>();
        for (String intervalString : timeIntervalStringValues) {
            // split takes a regex, so the bar is escaped; a bare "|" would split between every
            // character. An entry "Two|2" yields label "Two" and value 2. An entry without a bar
            // or with a non-integer value throws.
            String[] timeIntervalParts = intervalString.split("\\|");
            String label = timeIntervalParts[0];
            Integer number = Integer.valueOf(timeIntervalParts[1]);
            // With a duplicated label the later value overwrites the earlier one in the map, while
            // both labels stay in the list.
            pickerValuesByLabel.put(label, number);
            timeIntervalLabels.add(label);
            m_timeIntervalValues.add(number);
        }

        ArrayAdapter spinnerAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.lib_settings_spinner_item, timeIntervalLabels);
        spinnerAdapter.setDropDownViewResource(R.layout.lib_settings_spinner_dropdown_item);

        m_dailyTimeLimitPicker.setAdapter(spinnerAdapter);

        int timeLimit = ChildDataManagerJNI.GetIntSetting("ChildTimeLimit");
        // The int is boxed to Integer, and indexOf compares with equals, so this finds the
        // position whose value matches the stored limit.
        int i = m_timeIntervalValues.indexOf(timeLimit);
        m_dailyTimeLimitPicker.setSelection(i);

        // Spinner also calls onItemSelected after its first layout and after programmatic
        // selections, not only on user choice, so the current value can be written back unchanged.
        m_dailyTimeLimitPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        String selectedIntervalLabel = timeIntervalLabels.get(position);
                // The value comes through the label map rather than
                // m_timeIntervalValues.get(position); the two agree unless labels repeat.
                final Integer selectedIntervalValue = pickerValuesByLabel.get(selectedIntervalLabel);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        ChildDataManagerJNI.SetIntSetting("ChildTimeLimit", selectedIntervalValue);
                        return null;
                    }
                }.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Registered last in onActivityCreated, after every widget field is set, since the handlers
     * use those fields.
     */
    private void initListeners() {
        DataManager.getInstance().addListener(DataManager.EVT_LoggedIn, this);
        DataManager.getInstance().addListener(DataManager.EVT_LoggedOut, this);
        DataManager.getInstance().addListener(DataManager.EVT_TOGGLE_UPDATED, this);
    }

    /**
     * Rereads every stored setting, so the screen matches the logged-in user's values, and shows
     * that user's email.
     */
    private void handleLoggedIn() {
        View btnLogOut = getView().findViewById(R.id.settings_btn_sign_out);
        btnLogOut.setVisibility(View.VISIBLE);

        TextView txtCurrentUser = (TextView) getView().findViewById(R.id.more_page_current_user_id);
        txtCurrentUser.setText(LoginManager.getInstance().getCurrentUser().Email);

        boolean isNotificationEnabled = ChildDataManagerJNI.GetBooleanSetting("NotificationEnabled");
        m_pushNotificationsToggle.setChecked(isNotificationEnabled && LoginManager.getInstance().isLoggedIn());

        boolean isUgcUploadEnabled = ChildDataManagerJNI.GetBooleanSetting(ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING);
        m_ugcToggle.setChecked(isUgcUploadEnabled);

        int timeLimit = ChildDataManagerJNI.GetIntSetting("ChildTimeLimit");
        int pickerIndex = m_timeIntervalValues.indexOf(timeLimit);
        m_dailyTimeLimitPicker.setSelection(pickerIndex);
    }

    /**
     * Both toggles are forced off, but the time limit is still read from storage because it is not
     * gated by login.
     */
    private void handleLoggedOut() {
        View btnLogOut = getView().findViewById(R.id.settings_btn_sign_out);
        btnLogOut.setVisibility(View.GONE);

        TextView txtCurrentUser = (TextView) getView().findViewById(R.id.more_page_current_user_id);
        txtCurrentUser.setText(getResources().getString(R.string.LIB_not_logged_in));

        m_pushNotificationsToggle.setChecked(false);
        m_ugcToggle.setChecked(false);

        int timeLimit = ChildDataManagerJNI.GetIntSetting("ChildTimeLimit");
        int pickerIndex = m_timeIntervalValues.indexOf(timeLimit);
        m_dailyTimeLimitPicker.setSelection(pickerIndex);
    }

    /**
     * Navigates to a fragment class; the layout variant below differs only in passing a layout
     * resource to TransitionDetails.
     */
    private void initNavToFragmentButton(int viewId, String viewTitle, Class<? extends Fragment> fragmentClazz) {
        View btnNav = getView().findViewById(viewId);
        btnNav.setOnClickListener(new OnNavLinkClicked(
                new TransitionDetails(viewTitle, fragmentClazz)));
    }

    private void initNavToLayoutButton(int viewId, String viewTitle, int layoutId) {
        View btnNav = getView().findViewById(viewId);
        btnNav.setOnClickListener(new OnNavLinkClicked(
                new TransitionDetails(viewTitle, layoutId)));
    }

    /**
     * The button is made visible only here, and this runs only when isGooglePlayInstalled returns
     * true; otherwise its visibility stays as the layout sets it.
     */
    private void initReferralStoreButton() {
        View btnReferralStore = getView().findViewById(R.id.settings_btn_more);
        btnReferralStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitionManager.getInstance().openReferralStore();
            }
        });

        btnReferralStore.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the toggles and picker must be initialised before the synthetic login event
     * below, because handleLoggedIn uses their fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView versionTextView = (TextView) getView().findViewById(R.id.settings_version);
        versionTextView.setText(PlatformInterface_JNI.getVersion());

        Context mainContext = getActivity();

        initNavToFragmentButton(R.id.settings_btn_rate, mainContext.getString(R.string.LIB_page_name_rate), RateThisApp.class);
        initNavToFragmentButton(R.id.settings_btn_support, mainContext.getString(R.string.LIB_page_name_support), Support.class);
        initNavToFragmentButton(R.id.settings_btn_tell_a_friend, mainContext.getString(R.string.LIB_page_name_tell_a_friend), TellAFriend.class);
        initNavToFragmentButton(R.id.settings_btn_connect, mainContext.getString(R.string.LIB_page_name_connect), ConnectYourChild.class);
        initNavToFragmentButton(R.id.settings_btn_about, mainContext.getString(R.string.LIB_page_name_about), AboutUs.class);

        initNavToLayoutButton(R.id.settings_btn_terms, mainContext.getString(R.string.LIB_page_name_terms), R.layout.lib_terms_of_service);
        initNavToLayoutButton(R.id.settings_btn_policy, mainContext.getString(R.string.LIB_page_name_policy), R.layout.lib_privacy_policy);

        // The credits link is wired and shown only inside the child app.
        if (MainActivityLib.IsRunningInChildApp) {
            initNavToLayoutButton(R.id.settings_btn_credits, mainContext.getString(R.string.LIB_settings_credits), R.layout.lib_credits);
            View creditsButton = getView().findViewById(R.id.settings_btn_credits);
            creditsButton.setVisibility(View.VISIBLE);
        }

        boolean isGooglePlayInstalled = isGooglePlayInstalled();

        if (isGooglePlayInstalled) {
            initReferralStoreButton();
        }

        initLogoutButton();
        initIntroButton();
        initUgcToggle();
        initPushNotificationsToggle();
        initTimeLimitPicker();

        if (LoginManager.getInstance().isLoggedIn()) {
            // A null map is acceptable here because the LoggedIn branch of handleEvent never reads
            // it.
            handleEvent(DataManager.EVT_LoggedIn, null);
        }

        initListeners();
    }

    /**
     * Unregistering here stops DataManager from calling the handlers after getView() would return
     * null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        DataManager.getInstance().removeListener(DataManager.EVT_LoggedIn, this);
        DataManager.getInstance().removeListener(DataManager.EVT_LoggedOut, this);
        DataManager.getInstance().removeListener(DataManager.EVT_TOGGLE_UPDATED, this);
    }

    /**
     * Returns true only when the "com.android.vending" package exists and its label is non-null
     * and not "Market"; a missing package yields false through NameNotFoundException.
     */
    private boolean isGooglePlayInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed = false;
        try
        {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES );
            String label = (String) info.applicationInfo.loadLabel(pm);
            app_installed = (label != null && !label.equals("Market") );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * A toggle update needs a map with "switchName" and "isSet"; only "UgcUploadToggle" is
     * handled, and any "isSet" other than exactly "true" unchecks the toggle.
     */
    @Override
    public void handleEvent(String eventName, Map<String, String> eventMap) {
        if (eventName.equals(DataManager.EVT_LoggedIn)) {
            handleLoggedIn();
        }
        else if (eventName.equals(DataManager.EVT_LoggedOut)) {
            handleLoggedOut();
        }
        else if (eventName.equals(DataManager.EVT_TOGGLE_UPDATED)
                && eventMap.get("switchName").equals("UgcUploadToggle")) {
            boolean isSet = eventMap.get("isSet").equals("true");
            m_ugcToggle.setChecked(isSet);
        }
    }
}
