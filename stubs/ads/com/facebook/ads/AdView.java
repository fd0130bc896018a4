/* Stand-in for the ad SDK (ad services are not rebuilt): no ad ever loads. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, String placementId, AdSize adSize)
	{
		super(context);
	}

	public void setAdListener(AdListener listener)
	{
	}

	public void loadAd()
	{
	}
}
