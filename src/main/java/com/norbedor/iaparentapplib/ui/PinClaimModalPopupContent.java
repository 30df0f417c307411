/*
 * Body of the pin claim dialog: it shows the template's large image and name, and an OK button
 * that dismisses the container dialog. If the template has no bitmap yet, setPinTemplate asks
 * ImageDataManager for it, and handleEvent stores the loaded bitmap on the template and shows it.
 * The view listens for image events from inflation until it is detached. setPinTemplate needs the
 * views found in onFinishInflate, and setContainer must run before the OK button is pressed.
 */
package com.norbedor.iaparentapplib.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.models.PinTemplate;

import java.util.Map;

public class PinClaimModalPopupContent extends LinearLayout implements EventListener
{

	private ImageView m_icon;
	private TextView m_title;
	private Button m_okButton;
	private DialogFragment m_container;
	private PinTemplate m_pinTemplate;	
	
	public PinClaimModalPopupContent(Context context) {
		super(context);
	}

	public PinClaimModalPopupContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinClaimModalPopupContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Events for other URLs are ignored. The bitmap is stored on the template only once, so a
	 * later dialog for the same template shows it at once through setPinTemplate.
	 */
	@Override
	public void handleEvent(String event, Map<String, String> attributes) 
	{		
		if(event.equals(DataManager.EVT_ImageLoaded) )
		{
			String url = attributes.get("url");
			
			if (url.equals(m_pinTemplate.LargeImageUrl))
			{
				if (m_pinTemplate.LargeImageBitmap == null)
				{
					Bitmap bitmap = ImageDataManager.getInstance().getBitmapFromMemCache(url);
					m_pinTemplate.LargeImageBitmap = bitmap;
					m_icon.setImageBitmap(bitmap);
				}
			}
		}
	}

	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded, this);
	}
	
	@Override
	public void onFinishInflate() 
	{
		super.onFinishInflate();
		
		m_icon = (ImageView) findViewById(R.id.pin_claim_modal_dialog_icon);
		m_title = (TextView) findViewById(R.id.pin_claim_modal_dialog_title);
		m_okButton = (Button) findViewById(R.id.pin_claim_modal_dialog_ok_btn);
		m_okButton.setOnClickListener(new View.OnClickListener() {				
			@Override 
			public void onClick(View v) 
			{
				m_container.dismiss();
			}
		});
		
		
		// Paired with the removal in onDetachedFromWindow, so the view gets image events only
		// while it is inflated and attached.
		DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);
	}

	public void setContainer(PinClaimModalPopup container)
	{
		this.m_container = container;
	}
	
	/**
	 * With a bitmap already on the template it is shown at once; otherwise a load is started and
	 * the image appears when handleEvent receives the matching URL.
	 */
	public void setPinTemplate(PinTemplate template)
	{
		m_pinTemplate = template;
		
		if (m_pinTemplate.LargeImageBitmap == null)
		{
			ImageDataManager manager = ImageDataManager.getInstance();
			manager.loadImage(m_pinTemplate.LargeImageUrl, 0, 0, true);
		}
		else 
		{
			m_icon.setImageBitmap(m_pinTemplate.LargeImageBitmap);
		}

		m_title.setText(m_pinTemplate.Name);
	}
}
