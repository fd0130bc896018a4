/* Stand-in for the ad SDK (ad services are not rebuilt): no ad ever loads. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd
{
	public static boolean showAd(Context context)
	{
		return false;
	}
}
