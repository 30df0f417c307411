/*
 * A drawer row whose tap runs one of several fixed actions, chosen by a SpecialNavigation value,
 * instead of opening a page from TransitionDetails.
 */
package com.norbedor.iaparentapplib.ui.menu;

import android.content.Context;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;

public class DrawerItemSpecial extends DrawerItem
{
	private DrawerList.SpecialNavigation m_navigateTo;
	/**
	 * Captured at construction; only the PROFILE and FAVORITE actions use it.
	 */
	private Context m_context;

	public DrawerItemSpecial(String itemName, int imageId, DrawerList.SpecialNavigation navigateTo, Context context)
	{
		super(itemName, imageId);
		m_navigateTo = navigateTo;
		m_context = context;
	}

	@Override
	public void onClick()
	{
		switch (m_navigateTo)
		{
			case SHOP:
				PPAppHelper.SwitchToShop();
				break;	
			// Starts the login flow and then shows the loading mask; DrawerList.generateMenu adds
			// this row only while no user is logged in.
			case SIGN_IN:
				LoginManager.getInstance().login();
				MainActivityLib.showLoadingMask();
				break;
			case RETURN_TO_GAME:
				PPAppHelper.ReturnToGame();
				break;
			case PROFILE:
				TransitionManager.getInstance().goToProfile(m_context);
				break;
			case FAVORITE:
				TransitionManager.getInstance().goToFavorites(m_context);
				break;
		}
	}

}
