/* Stand-in for the Google Mobile Ads SDK's banner size (the ad network is not rebuilt). */
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize SMART_BANNER = new AdSize();
}
