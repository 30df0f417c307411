/*
 * Plain data holder for one item a child created, tied to a child and a game by id strings.
 */
package com.norbedor.iaparentapplib.models;

public class Artifact
{
	public String Id;
	public String ChildId;
	public String DisplayName;
	public String GameId;
	public String CreationType;
	public String ThumbnailUrl;
	public int CreationStep;
	public int TimeCreated;
}
