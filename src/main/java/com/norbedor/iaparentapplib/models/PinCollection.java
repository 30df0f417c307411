/*
 * Id and display name of a collection that a pin template can be grouped in.
 */
package com.norbedor.iaparentapplib.models;

public class PinCollection
{
	public String Id;
	public String Name;
}
