/*
 * Names a category with an optional image URL, defaulting to the name "No Category" and a null
 * URL.
 */
package com.norbedor.iaparentapplib.models;

public class Category
{
	public Category()
	{
		Name = "No Category";
		ImageURL = null;
	}
	
	public Category(String categoryName)
	{
		Name = categoryName;
		ImageURL = null;
	}
	
	public String Name;
	public String ImageURL;
}
