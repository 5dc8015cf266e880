package com.welbelia.common;

/** The banner ads as the game sees them; GSPlayerActivity hands its lifecycle on. */
public interface GSIBannerAdManager
{
	void showBanner(int adFormat);
	void hideBanner();
	void onStart();
	void onPause();
	void onResume();
	void onStop();
	void onDestroy();
}
