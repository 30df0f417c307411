// Stand-in for an app protector's second start hook: the protector is not part of this build. It does nothing.
package android.support.v4.net;

import android.app.Activity;

public class MobileLinkQualityInfo
{
	public static void iLLLLiiIIiIILLii(Activity activity)
	{
	}
}
