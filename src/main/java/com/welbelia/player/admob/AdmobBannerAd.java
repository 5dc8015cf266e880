/*
 * Gives Google Mobile Ads banners and is ready from construction. getBanner builds a smart banner,
 * starts its load and keeps it. The lifecycle calls pause, resume or destroy only that kept view.
 */
package com.welbelia.player.admob;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welbelia.common.GSBannerAdProvider;
import com.welbelia.common.GSPlayerActivity;

/** Banners of the Google Mobile Ads SDK, ready from the start. */
public class AdmobBannerAd extends GSBannerAdProvider
{
	/**
	 * Null before the first getBanner and after cleanupBanner, hence the null checks below.
	 */
	private AdView _adView;

	public AdmobBannerAd()
	{
		setIsReady(true);
	}

	@Override
	public View getBanner(int adFormat)
	{
		// Needs GSPlayerActivity.Instance, which onCreate sets.
		_adView = new AdView(GSPlayerActivity.Instance);
		_adView.setAdSize(AdSize.SMART_BANNER);
		_adView.loadAd(new AdRequest.Builder().build());
		return _adView;
	}

	@Override
	public void cleanupBanner()
	{
		if( _adView != null )
		{
			_adView.destroy();
			// Cleared so that a later cleanupBanner or onDestroy does nothing.
			_adView = null;
		}
	}

	@Override
	public void onPause()
	{
		if( _adView != null )
			_adView.pause();
	}

	@Override
	public void onResume()
	{
		if( _adView != null )
			_adView.resume();
	}

	@Override
	public void onDestroy()
	{
		cleanupBanner();
	}
}
