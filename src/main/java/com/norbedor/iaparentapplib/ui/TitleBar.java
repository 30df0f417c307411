package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;

/**
 * View for the title bar shown at the top of the application. 
 * 
 */
public class TitleBar extends RelativeLayout {

	// -----------------------------------------------
	// Member Fields
	// -----------------------------------------------

	private MainActivityLib m_mainActivityLib;
	
	
	public TitleBar(Context context) {
		// All constructors end in the three-argument one, so the context cast always runs.
		this(context, null);
	}


	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The context must be a MainActivityLib, or this cast throws.
		m_mainActivityLib = (MainActivityLib) context;
	}
	
	/**
	 * Sets the close button to the right top corner.
	 */
	private void setCloseButton() {
		// Close and favourites share right_title_button. Each call replaces the icon and the click
		// listener.
		ImageButton closeBtn = (ImageButton) findViewById(R.id.right_title_button);
		closeBtn.setImageResource(R.drawable.lib_close_button);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				m_mainActivityLib.hideSoftKeyboard();
				m_mainActivityLib.popBackStackImmediate();				
			}
		});
	}
	
	/**
	 * Sets a favourite button to the right top corner.
	 */
	private void setFavouriteButton() {
		ImageButton favouritesBtn = (ImageButton) findViewById(R.id.right_title_button);
			favouritesBtn.setImageResource(R.drawable.lib_fav_button_for_titlebar);
			favouritesBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					TransitionManager.getInstance().goToFavorites(getContext());
				}
			});
	}

	/**
	 * Sets the Title bar to show the logo instead of text.
	 */
	private void setLogo() {
		TextView title = (TextView) findViewById(R.id.title);
		// Title and logo use INVISIBLE, so swapping them keeps the bar's layout unchanged.
		title.setVisibility(INVISIBLE);
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setVisibility(VISIBLE);
	}
	
	/**
	 * Sets whether the "Return To Game" button should appear. 
	 * 
	 * @param visible - True to show the button, false to hide it.
	 */
	private void setReturnToGameButtonVisible(boolean visible) {
		ImageButton rtgButton = (ImageButton) findViewById(R.id.title_return_to_game_btn);
		
		if (visible) {
			rtgButton.setVisibility(VISIBLE);
			rtgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {	
					m_mainActivityLib.hideSoftKeyboard();
					PPAppHelper.ReturnToGame();
				}
			});
		} else {
			// GONE frees the button's space. The old click listener stays attached.
			rtgButton.setVisibility(GONE);
		}
	}
	
	/**
	 * Changes the title text. Also hides the logo.
	 * 
	 * @param text - The text to change to.
	 */
	public void setTitle(String text) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(text);
		title.setVisibility(VISIBLE);
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setVisibility(INVISIBLE);
	}
	
	/**
	 * Update the state of the title bar according to the given attributes.
	 * 
	 * @param attributes - Bundle containing attributes to update the title bar with. Current supported attributes are:<ul>
	 *  <li>"page_name": String - The name of the page's name. If an empty string is passed, the logo will be shown in place of a title instead.</li>
	 *  <li>"show_close": boolean - Whether to show a close button in place of a favourites button to the top-right corner.</li>
	 *  </ul>
	 */
	public void update(Bundle attributes) {
		// Extract attributes
		final String pageName = (attributes == null) ? "" : attributes.getString(MainActivityLib.INTENT_PAGE_NAME, "");
		// A null bundle counts as empty, which shows the logo and the favourites button.
		final Boolean showClose = (attributes == null) ? false : attributes.getBoolean(MainActivityLib.INTENT_SHOW_CLOSE, false);
		
		// Update title text
		if (pageName.isEmpty())
			setLogo();
		else
			setTitle(pageName);
		
		// Update top-right button
		if (showClose)
			setCloseButton();
		else
			setFavouriteButton();
		
		// Determine if we should show Return To Game button
		final boolean rtgButtonVisible = pageName.isEmpty() && MainActivityLib.IsRunningInChildApp;
		setReturnToGameButtonVisible(rtgButtonVisible);
	}
}
