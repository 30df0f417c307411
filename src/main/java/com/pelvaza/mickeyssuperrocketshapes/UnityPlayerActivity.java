/*
 * Empty subclass that puts a UnityPlayerActivity name in this package.
 */
package com.pelvaza.mickeyssuperrocketshapes;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
	
}
