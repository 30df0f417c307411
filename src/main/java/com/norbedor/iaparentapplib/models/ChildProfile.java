/*
 * Basic profile of a child, whose int Gender field holds one of the constants in the nested Gender
 * class.
 */
package com.norbedor.iaparentapplib.models;

public class ChildProfile
{
	public String Id;
	public String AvatarUrl;
	public String DateOfBirth;
	public String FirstName;
	
	public int Gender;	
	
	public class Gender
	{
		public static final int UNSPECIFIED = 0;
		public static final int MALE = 1;
		public static final int FEMALE = 2;
	};
}
