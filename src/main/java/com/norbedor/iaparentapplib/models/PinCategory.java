/*
 * Id and display name of a category that a pin template can belong to.
 */
package com.norbedor.iaparentapplib.models;

public class PinCategory
{
	public String Id;
	public String Name;
}
