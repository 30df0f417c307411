/*
 * Form for adding a child or editing one, with a name field, a gender radio group and an avatar
 * selector. If the arguments carry a child id, onActivityCreated loads that profile through the
 * native data manager and fills the form; with none, the form starts empty and the stored profile
 * stays null. Listeners keep the submit button enabled only while a name is entered and a gender
 * chosen. Submitting writes the form into the profile, saves it on a background thread and goes
 * straight back to the profile screen.
 */
package com.norbedor.iaparentapplib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AnalyticsManager;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.Avatar;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.ChildProfile.Gender;
import com.norbedor.iaparentapplib.ui.AvatarIcon;
import com.norbedor.iaparentapplib.ui.AvatarSelector;

import java.util.UUID;

public class EditChild extends FragmentTitle {

	private final static String LOG_TAG = "EditChildFragment";

	/**
	 * Null means a new child is being added; it is set only by setChildProfile or by the first
	 * save.
	 */
	private ChildProfile m_childProfile;

	private AvatarSelector m_avatarSelector;
	private Button m_submitButton;
	private RadioGroup m_genderSelector;
	private EditText m_nameField;

	/**
	 * Reads the form into the profile, logs an analytics action and hands the save to a background
	 * thread before leaving the screen.
	 */
	private void saveChildAndReturnToProfile() {
		boolean isNewChild = false;
		// No loaded profile means an add: the new profile gets a random UUID as its id, and the
		// analytics action below is add_child instead of edit_child.
		if (m_childProfile == null) {
			m_childProfile = new ChildProfile();
			m_childProfile.Id = UUID.randomUUID().toString();
			isNewChild = true;
		}
		m_childProfile.FirstName = m_nameField.getText().toString();
		m_childProfile.DateOfBirth = ""; // no date-of-birth is requested.

		// gender: 1 = boy, 2 = girl, 0 = unknown
		int genderButtonId = m_genderSelector.getCheckedRadioButtonId();
		// Any state other than the two buttons, including no selection (-1), stores UNSPECIFIED.
		if (genderButtonId == R.id.gender_radio_btn_boy) {
			m_childProfile.Gender = Gender.MALE;
		} else if (genderButtonId == R.id.gender_radio_btn_girl) {
			m_childProfile.Gender = Gender.FEMALE;
		} else {
			m_childProfile.Gender = Gender.UNSPECIFIED;
		}

		AvatarIcon selectedAvatar = m_avatarSelector.getSelectedAvatar();
		// With no avatar picked, AvatarUrl keeps its current value, so an edit without a new
		// choice keeps the old avatar.
		if (selectedAvatar != null) {
			Avatar avatar = selectedAvatar.getModel();
			m_childProfile.AvatarUrl = avatar.SmallAvatarUrl;
		}

		// send event to analytics
		if (isNewChild) {
			AnalyticsManager.LogParentPortalAction("child_activity",
					                               "add_child" , "");
		} else {
			AnalyticsManager.LogParentPortalAction("child_activity",
					                               "edit_child" , "");
		}

		// Must run the save operation in a separate thread so we can return to the profile fragment
		// as soon as possible. Whether the profile list is ready or not.
		Runnable saver = new Runnable() {
			public void run() {
				ChildDataManagerJNI.SaveChildProfile(m_childProfile, DataManager.EVT_ChildProfilesLoaded);
			}
		};
		// The thread reads m_childProfile when it runs while this method carries on, so the event
		// and the screen change below happen before the save has finished.
		new Thread(saver).start();

		// Dispatched with no data and before the save completes, so listeners cannot rely on the
		// saved profile being readable yet.
		DataManager.getInstance().dispatchEvent(DataManager.EVT_ChildSaved, null);
		TransitionManager.getInstance().clearBackStackAndGoToProfile(getActivity());
	}

	private void setChildProfile(ChildProfile childProfile) {
		// A null profile leaves the form and m_childProfile unchanged, so a later save creates a
		// new child.
		if (childProfile == null) {
			Log.e(LOG_TAG, "Tried to show the child profile 'null'. No change made.");
		} else {
			m_childProfile = childProfile;
			m_avatarSelector.setSelectionToAvatarWithUrl(childProfile.AvatarUrl);
			m_nameField.setText(childProfile.FirstName);
			// 0 (unspecified) checks neither button.
			int genderButtonId = childProfile.Gender == Gender.MALE ? R.id.gender_radio_btn_boy : -1;
			if (childProfile.Gender == Gender.FEMALE) {
				genderButtonId = R.id.gender_radio_btn_girl;
			}
			m_genderSelector.check(genderButtonId);
			
			// A loaded profile enables submit at once, without the name and gender tests the
			// listeners apply.
			m_submitButton.setEnabled(true);
			m_submitButton.setBackgroundColor(getActivity().getResources().getColor(R.color.LIB_parent_app_theme));
		}
	}


	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These views must be found before setChildProfile runs, since it writes to them.
		m_avatarSelector = (AvatarSelector) getView().findViewById(R.id.edit_child_avatar_selector);
		m_submitButton = (Button) getView().findViewById(R.id.edit_child_submit);
		m_genderSelector = (RadioGroup) getView().findViewById(R.id.edit_child_gender_selector);
		m_nameField = (EditText) getView().findViewById(R.id.edit_child_name);

		// getArguments() must be non-null here; a missing CHILD_ID leaves the form blank for a new
		// child.
		String childId = getArguments().getString(FragmentArgumentNames.CHILD_ID, null);
		if (childId != null) {
			ChildProfile childProfile = ChildDataManagerJNI.GetChildProfile(childId);
			setChildProfile(childProfile);			
		}
		
		m_nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty name disables submit, and a non-empty name enables it only if a gender
				// is also checked (-1 means none). The isEnabled tests keep the colour from being
				// reset on every keystroke. Example: typing "A" with the girl button checked
				// enables submit; deleting it disables submit again.
				if (m_nameField.getText().toString().isEmpty() && m_submitButton.isEnabled()) {
					m_submitButton.setEnabled(false);
					m_submitButton.setBackgroundColor(getActivity().getResources().getColor(R.color.LIB_disabled));
				} else if (!m_nameField.getText().toString().isEmpty()
						&& m_genderSelector.getCheckedRadioButtonId() != -1
						&& !m_submitButton.isEnabled()){
					m_submitButton.setEnabled(true);
					m_submitButton.setBackgroundColor(getActivity().getResources().getColor(R.color.LIB_parent_app_theme));
				}
			}
		});
		
		m_nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard when focus leaves the name field.
				if (!hasFocus) {
					InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 

					inputManager.hideSoftInputFromWindow(m_nameField.getWindowToken(), 0);
				}
			}
		});
		
		m_genderSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only enables: a checked gender plus a non-empty name is enough, and nothing here
				// disables the button.
				if (!m_submitButton.isEnabled() && !m_nameField.getText().toString().isEmpty()) {
					m_submitButton.setEnabled(true);
					m_submitButton.setBackgroundColor(getActivity().getResources().getColor(R.color.LIB_parent_app_theme));
				}
			}
		});

		m_submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChildAndReturnToProfile();
			}
		});
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lib_edit_child, container, false);
		return view;
	}

}
