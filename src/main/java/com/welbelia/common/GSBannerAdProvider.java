package com.welbelia.common;

import android.view.View;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A banner ad provider that GSBannerAdManager loads by name. Its bound property "isReady" tells
 * when it can give banners.
 */
public abstract class GSBannerAdProvider
{
	public enum GSBannerPosition
	{
		GSBannerTop, GSBannerBottom
	}

	private PropertyChangeSupport _isReadySupport = new PropertyChangeSupport(this);
	private boolean _isReady = false;

	public boolean getIsReady()
	{
		return _isReady;
	}

	protected void setIsReady(boolean isReady)
	{
		boolean wasReady = _isReady;
		_isReady = isReady;
		_isReadySupport.firePropertyChange("isReady", wasReady, isReady);
	}

	public void addIsReadyListener(PropertyChangeListener listener)
	{
		_isReadySupport.addPropertyChangeListener("isReady", listener);
	}

	public void removeIsReadyListener(PropertyChangeListener listener)
	{
		_isReadySupport.removePropertyChangeListener("isReady", listener);
	}

	/** Returns a new banner view for the format. */
	public abstract View getBanner(int adFormat);

	/** Lets the banner given last go. */
	public void cleanupBanner()
	{
	}

	public void onStart()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	/** Formats 0 to 7 stand at the top, 8 to 15 at the bottom. */
	public static GSBannerPosition convertToPositionIndexForBannerFormat(int adFormat)
	{
		return adFormat < 8 ? GSBannerPosition.GSBannerTop : GSBannerPosition.GSBannerBottom;
	}
}
