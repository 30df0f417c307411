/*
 * Records whether the user holds the entitlement with the given id.
 */
package com.norbedor.iaparentapplib.models;

public class Entitlement
{
	public String Id;
	public boolean HasEntitlement;
}
