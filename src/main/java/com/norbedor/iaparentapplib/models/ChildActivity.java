/*
 * Adds game, artifact and pin details to Activity for items that belong to one child.
 */
package com.norbedor.iaparentapplib.models;

public class ChildActivity extends Activity
{
	public String GameId;
	public String TypeTag;
	public String Description;
	public int TimeCreated;
	
	public String GameContentURL;
	public String AwardedPinId;
	public String CreatedArtifactId;
}
