/*
 * A user's identity and avatar, plus client id, email and token strings.
 */
package com.norbedor.iaparentapplib.models;

public class User
{
	public String Id;
	public String Name;
	public Avatar UserAvatar;
	
	public String ClientId;
	public String Email;
	public String BearerToken;
	public String RefreshToken;
}
