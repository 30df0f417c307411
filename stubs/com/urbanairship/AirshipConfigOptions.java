// Stand-in for Urban Airship's AirshipConfigOptions: the push service is not part of this build.
// It carries the options that the app sets; there are no keys to load.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions
{
	public boolean analyticsEnabled;
	public boolean inProduction;

	public static AirshipConfigOptions loadDefaultOptions(Context context)
	{
		// This stub returns blank options and ignores context, whereas Urban Airship reads them
		// from airshipconfig.properties in the app's assets.
		return new AirshipConfigOptions();
	}
}
