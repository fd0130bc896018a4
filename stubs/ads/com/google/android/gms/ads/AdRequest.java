/* Stand-in for the ad SDK (ad services are not rebuilt): no ad ever loads. */
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
