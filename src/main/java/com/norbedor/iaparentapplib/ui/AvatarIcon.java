/*
 * Holds an Avatar model and shows its small bitmap in the child image view found by id.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.Avatar;

public class AvatarIcon extends LinearLayout {

    private Avatar m_model;

	public AvatarIcon(Context context) {
		super(context);
	}
	
	public AvatarIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AvatarIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Looks the child up by id on every call, so it returns null until a layout containing that
	 * view has been inflated.
	 */
	public ImageView getImage(){
		return (ImageView)findViewById(R.id.avatar_icon);
	}
	
	
	public Avatar getModel() {
	    return m_model;
	}
	
	public void setModel(Avatar avatar) {
	    m_model = avatar;
	    
	    ImageView avatarIcon = (ImageView)findViewById(R.id.avatar_icon);
	    avatarIcon.setImageBitmap(avatar.SmallAvatarBitmap);
	}
	
}
