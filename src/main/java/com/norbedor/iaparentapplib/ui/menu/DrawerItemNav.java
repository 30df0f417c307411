/*
 * A drawer row that opens a page: the TransitionDetails given at construction are kept and passed
 * to the TransitionManager singleton on every tap.
 */
package com.norbedor.iaparentapplib.ui.menu;

import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;

public class DrawerItemNav extends DrawerItem
{
	private TransitionDetails m_details;
	
	public DrawerItemNav(String itemName, int imageId, TransitionDetails details)
	{
		super(itemName, imageId);
		m_details = details;
	}
	
	/**
	 * Indented variant, used for the per-child profile rows.
	 */
	public DrawerItemNav(String itemName, int imageId, boolean indented, TransitionDetails details)
	{
		super(itemName, imageId, indented);
		m_details = details;
	}
	
	@Override
	public void onClick()
	{
		TransitionManager.getInstance().openPage(m_details);
	}
}
