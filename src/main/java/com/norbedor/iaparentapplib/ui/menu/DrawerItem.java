/*
 * Holds what one navigation drawer row shows: its label, image resource id and indentation. The
 * tap action is left to subclasses through onClick, which DrawerList calls when the row is tapped.
 */
package com.norbedor.iaparentapplib.ui.menu;

public abstract class DrawerItem
{
	private String m_itemName;
	private int    m_imageId;
	private boolean m_indented = false;

	public DrawerItem(String itemName, int imageId)
	{
		m_itemName = itemName;
		m_imageId = imageId;
	}
	
	public DrawerItem(String itemName, int imageId, boolean indented)
	{
		this(itemName, imageId);
		m_indented = indented;
	}

	public int getImageId()
	{
		return m_imageId;
	}

	public boolean getIndented()
	{
		return m_indented;
	}

	public String getItemName()
	{
		return m_itemName;
	}

	public abstract void onClick();
}
