/*
 * Gives, for every format, a dark gray TextView reading Ad. Readiness is set in the constructor,
 * before any listener can be added.
 */
package com.welbelia.viewer;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.welbelia.common.GSBannerAdProvider;
import com.welbelia.common.GSPlayerActivity;

/** The viewer's banner: a plain placeholder, ready from the start. */
public class GSBannerAdStub extends GSBannerAdProvider
{
	public GSBannerAdStub()
	{
		setIsReady(true);
	}

	@Override
	public View getBanner(int adFormat)
	{
		// Needs GSPlayerActivity.Instance, set by onCreate.
		TextView banner = new TextView(GSPlayerActivity.Instance);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
		return banner;
	}
}
