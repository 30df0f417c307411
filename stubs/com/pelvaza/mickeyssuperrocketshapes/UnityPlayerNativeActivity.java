// Stand-in for the engine export's UnityPlayerNativeActivity: the engine is not part of this build.
package com.pelvaza.mickeyssuperrocketshapes;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity
{
}
