/*
 * Stand-in for the RevMob SDK (the ad network is not rebuilt): a session that reports itself
 * started on the main thread after start was called, and placeholder banners.
 */
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class RevMob
{
	public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener)
	{
		new Handler(Looper.getMainLooper()).post(listener::onRevMobSessionStarted);
		return new RevMob();
	}

	/** A plain placeholder banner, white "RevMob" on orange. */
	public TextView createBanner(Activity activity)
	{
		TextView banner = new TextView(activity);
		banner.setText("RevMob");
		banner.setTextColor(0xFFFFFFFF);
		banner.setBackgroundColor(0xFFE65100);
		return banner;
	}
}
