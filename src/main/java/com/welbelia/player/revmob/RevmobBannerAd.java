/*
 * Gives RevMob banners. The constructor starts a session, and only the listener's session-started
 * callback sets isReady to true, so banners are asked for after that change.
 */
package com.welbelia.player.revmob;

import android.view.View;

import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.welbelia.common.GSBannerAdProvider;
import com.welbelia.common.GSPlayerActivity;

/** Banners of RevMob, ready once its session has started. */
public class RevmobBannerAd extends GSBannerAdProvider
{
	private RevMob _revmob;

	public RevmobBannerAd()
	{
		_revmob = RevMob.startWithListener(GSPlayerActivity.Instance, new RevMobAdsListener() {
			@Override
			public void onRevMobSessionStarted()
			{
				setIsReady(true);
			}
		});
	}

	@Override
	public View getBanner(int adFormat)
	{
		// Built on GSPlayerActivity.Instance, so onCreate must have run.
		return _revmob.createBanner(GSPlayerActivity.Instance);
	}
}
