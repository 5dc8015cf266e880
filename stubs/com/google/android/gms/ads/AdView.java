/*
 * Stand-in for the Google Mobile Ads SDK's banner view (the ad network is not rebuilt): a plain
 * placeholder, white "AdMob" on blue.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView
{
	public AdView(Context context)
	{
		super(context);
		setText("AdMob");
		setTextColor(0xFFFFFFFF);
		setBackgroundColor(0xFF1565C0);
	}

	public void setAdSize(AdSize adSize)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
