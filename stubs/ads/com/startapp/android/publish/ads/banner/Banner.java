/* Stand-in for the ad SDK (ad services are not rebuilt): no ad ever loads. */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View
{
	public Banner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void hideBanner()
	{
		setVisibility(GONE);
	}

	public void showBanner()
	{
		setVisibility(VISIBLE);
	}
}
