/*
 * Shows one pin template with its large image, a title and a claim button, and lets a logged-in
 * parent claim the pin. onFinishInflate finds the child views, wires the claim button and
 * registers for image-loaded events, so it must run before setModel. setModel binds the template,
 * requests its image and sets the claim state. When the image-loaded event for the template's
 * large image arrives, handleEvent takes the bitmap from the memory cache and shows it. The
 * listener is removed when the view leaves the window.
 */
package com.norbedor.iaparentapplib.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.models.PinTemplate;

import java.util.Map;

public class ActivityPinView extends LinearLayout implements EventListener {
    private Context m_context;	
	private ImageView m_pinIcon;
	private TextView m_pinTitle;
	private Button m_claimButton;
    private TextView m_pinClaimHint;
	
	private PinTemplate m_model;

	public ActivityPinView(Context context) {
		super(context);
		m_context = context;
	}

	public ActivityPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	public ActivityPinView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
	}

    /**
     * Claimed means some pin returned by the native data layer has a TemplateId equal to this
     * template's Id; the list is fetched again on each call.
     */
    private boolean isClaimed() {    
		Pin[] claimedPins = ChildDataManagerJNI.GetPinsForParent(-1, "");
		
		for (int i = 0; i < claimedPins.length; i++) {
			if (claimedPins[i].TemplateId.equals(m_model.Id)) {
				return true;
			}
		}
		return false;
	}
	
	

    /**
     * Both branches set the button to VISIBLE, so it shows either way; only its colour, label,
     * enabled state and the hint text differ.
     */
    private void setClaimed(boolean isClaimed) {
		if (isClaimed) {
			m_claimButton.setBackgroundColor(Color.GRAY);
			m_claimButton.setText(getResources().getString(R.string.LIB_claimed));
			m_claimButton.setEnabled(false);
			m_claimButton.setVisibility(View.VISIBLE);
			m_pinClaimHint.setText(getResources().getString(R.string.LIB_pin_already_claimed));
		} else {
			m_claimButton.setBackgroundColor(m_context.getResources().getColor(R.color.LIB_parent_app_theme));
			m_claimButton.setText(getResources().getString(R.string.LIB_claim_pin));
			m_claimButton.setEnabled(true);
			m_claimButton.setVisibility(View.VISIBLE);
			m_pinClaimHint.setText(getResources().getString(R.string.LIB_claim_this_pin));
		}
	}
	
	@Override
	public void handleEvent(final String eventId, final Map<String, String> parameters) {
        if (eventId.equals(DataManager.EVT_ImageLoaded)) {
            String imageUrl = parameters.get("url");
            // Only the first load of this template's large image is applied; once LargeImageBitmap
            // is set, later events for that URL are ignored.
            if (imageUrl.equals(m_model.LargeImageUrl) 
                    && (m_model.LargeImageBitmap == null)) {
                
                m_model.LargeImageBitmap = ImageDataManager
                        .getInstance().getBitmapFromMemCache(imageUrl);
                m_pinIcon.setImageBitmap(m_model.LargeImageBitmap);
            }
            
        }		
	}

	@Override
	public void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Pairs with the addListener in onFinishInflate, so a detached view stops receiving
	    // events.
	    DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded, this);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
    	m_pinIcon		= (ImageView) 	findViewById(R.id.activity_pin_icon);
    	m_pinTitle		= (TextView)	findViewById(R.id.activity_pin_title);
		m_claimButton 	= (Button) 		findViewById(R.id.activity_pin_claim_button);
		m_pinClaimHint	= (TextView)	findViewById(R.id.activity_pin_description);
		
		m_claimButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // A logged-out parent only sees the login prompt, and nothing is claimed.
		        if (!LoginManager.getInstance().isLoggedIn()) { 
		        	LoginManager.getInstance().displayLogInPrompt(MainActivityLib.GetInstance());
		        } else {
		            // After the claim goes through the native layer, the button is marked claimed
		            // at once without re-querying, and then a confirmation popup opens. The casts
		            // require the context to be a FragmentActivity.
		            ChildDataManagerJNI.ClaimPinForParentAndAllChildren(m_model);
		            setClaimed(true);

		            FragmentManager fm = ((Activity) m_context).getFragmentManager();
                    PinClaimModalPopup popup = new PinClaimModalPopup((FragmentActivity) getContext(), m_model);
                    popup.show(fm, "pin_claim_modal_popup");            
		        }
			}
		});
        DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);
    }
	
    public void setModel(PinTemplate model) {
        m_model = model;		
        // A template shown before keeps its bitmap, which handleEvent then leaves alone.
        m_pinIcon.setImageBitmap(m_model.LargeImageBitmap);
        // Requests the large image; handleEvent updates the icon later, when the loaded event
        // fires.
        ImageDataManager.getInstance().loadImage(m_model.LargeImageUrl, 0, 0, true);   
        
    	m_pinTitle.setText(String.format(getResources().getString(R.string.LIB_claim_pin_x), m_model.Name));
    
    	setClaimed(isClaimed());
    }
}
