/* Stand-in for the RevMob SDK's listener (the ad network is not rebuilt). */
package com.revmob;

public interface RevMobAdsListener
{
	void onRevMobSessionStarted();
}
