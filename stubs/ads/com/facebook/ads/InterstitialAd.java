/* Stand-in for the ad SDK (ad services are not rebuilt): no ad ever loads. */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context, String placementId)
	{
	}

	public void setAdListener(InterstitialAdListener listener)
	{
	}

	public void loadAd()
	{
	}

	public boolean isAdLoaded()
	{
		return false;
	}

	public boolean show()
	{
		return false;
	}
}
