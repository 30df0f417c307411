// Stand-in for an app protector's start hook: the protector is not part of this build. It does nothing.
package unnamed;

import android.app.Activity;

public class u5104
{
	public static void 三(Activity activity)
	{
	}
}
