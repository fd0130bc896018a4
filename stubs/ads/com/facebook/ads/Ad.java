/* Stand-in for the ad SDK (ad services are not rebuilt): no ad ever loads. */
package com.facebook.ads;

public interface Ad
{
}
