/*
 * One pin awarded to a child in a game, linked to its PinTemplate both by id and by object.
 */
package com.norbedor.iaparentapplib.models;

public class Pin
{
	public String Id;
	public int TimeCreated;
	public String ChildId;
	public String GameId;
	public String TemplateId;
	public PinTemplate Template;
}
