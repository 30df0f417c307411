/*
 * Dialog showing a pin the child has claimed. The constructor keeps the template and also stores
 * its id in the arguments under "pin_id". onCreateView inflates the content view and gives it the
 * template and this dialog, so the content's OK button can dismiss it.
 */
package com.norbedor.iaparentapplib.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.PinTemplate;

public class PinClaimModalPopup extends DialogFragment {

	private PinClaimModalPopupContent m_contentView;
	private PinTemplate m_pinTemplate;

	/**
	 * The framework needs this empty constructor when it creates the fragment again; onCreateView
	 * then rebuilds the template from the arguments.
	 */
	public PinClaimModalPopup()
	{
	}

	public PinClaimModalPopup(FragmentActivity act, PinTemplate pinTemplate)
	{
		this.m_pinTemplate = pinTemplate;
		Bundle args = new Bundle();
		args.putString("pin_id", pinTemplate.Id);
		setArguments(args);
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A window feature has to be requested before the dialog's content is set, which is why
		// this is the first step.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A popup that the framework made again has only its arguments, so its pin is looked up again.
		if (m_pinTemplate == null)
			m_pinTemplate = ChildDataManagerJNI.GetDetailsForPin(getArguments().getString("pin_id"));

		m_contentView = (PinClaimModalPopupContent)inflater.inflate(R.layout.lib_pin_claim_modal_popup_content, container, false);
		m_contentView.setPinTemplate(m_pinTemplate);
		m_contentView.setContainer(this);
		
		return m_contentView;
	}
}
