/*
 * Loads a banner ad provider chosen by the string resource "GSBannerAdProvider" and places the
 * provider's banner view into the activity's root RelativeLayout. A show request made while the
 * provider is not ready is stored in the two pending fields. It is replayed from propertyChange
 * when the provider reports "isReady", but only the revmob provider is given that listener.
 * _bannerView tracks the one view this manager has attached: cleanupBannerAd removes it before
 * each new banner and on hide. Lifecycle calls are forwarded to the provider when one exists.
 */
package com.welbelia.common;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;

public class GSBannerAdManager implements GSIBannerAdManager, PropertyChangeListener
{
	/**
	 * Stays null when the resource is missing, the name matches no branch, or reflection fails;
	 * every public method checks for null first.
	 */
	private GSBannerAdProvider _bannerAdProvider;
	/**
	 * Non-null only between a successful addView and the next cleanupBannerAd.
	 */
	private View _bannerView;
	/**
	 * Set by showBanner when the provider is not ready; cleared when the request is replayed or by
	 * hideBanner.
	 */
	private boolean _showBannerWhenManagerIsReady = false;
	private int _showBannerWhenManagerIsReadyAdFormat = 0;
	
    @SuppressWarnings("rawtypes")
	public GSBannerAdManager()
    {
		try
    	{
			GSPlayerActivity activity = GSPlayerActivity.Instance;
	    	// getIdentifier returns 0 for a missing resource, and getString(0) then throws; the
	    	// catch below leaves the provider null.
	    	int bannerAdProviderId = activity.getResources().getIdentifier("GSBannerAdProvider", "string", activity.getPackageName());
	    	String bannerAdProvider = activity.getString( bannerAdProviderId );
	    	Log.e("GSBannerAdManager", "Trying to create banner ad class " + bannerAdProvider);
	    	Class clazz = null;
	    	if( "admob".equalsIgnoreCase(bannerAdProvider) )
	    	{
	    		clazz = Class.forName("com.welbelia.player.admob.AdmobBannerAd");
	    	}
	    	else if( "revmob".equalsIgnoreCase(bannerAdProvider) )
	    	{
	    		clazz = Class.forName("com.welbelia.player.revmob.RevmobBannerAd");	
	    	}
	    	else if( "viewer".equalsIgnoreCase(bannerAdProvider) )
	    	{
	    		clazz = Class.forName("com.welbelia.viewer.GSBannerAdStub");	
	    	}
	    	if( clazz != null )
	    	{
	    		Log.e("GSBannerAdManager", "Create banner ad class" + bannerAdProvider);
	    		Constructor[] allConstructors = clazz.getConstructors();
	    		
	    		// Called with no arguments, so the first public constructor returned must take
	    		// none, or newInstance throws and the provider stays null.
	    		_bannerAdProvider = (GSBannerAdProvider)allConstructors[0].newInstance();
	    		
	    		// Only this provider gets the readiness listener; for the others a queued show is
	    		// never replayed from propertyChange.
	    		if( "revmob".equalsIgnoreCase(bannerAdProvider) )
	    			_bannerAdProvider.addIsReadyListener(this);
	    	}
    	}
    	catch( Exception err )
    	{
    		Log.e("GSBannerAdManager", "Unable to create banner ad class " + err.getLocalizedMessage());
    	}
    }
    
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Events from any other source are ignored.
		if( evt.getSource() == _bannerAdProvider )
		{
			if( evt.getPropertyName() == "isReady" )
			{
				if( _bannerAdProvider.getIsReady() )
				{					
					// Removed once ready, so a later readiness change cannot replay the request a
					// second time.
					_bannerAdProvider.removeIsReadyListener(this);
					
					if( _showBannerWhenManagerIsReady )
					{
						Log.e("GSBannerAdManager", "Re-Trying to show banner");
						// Cleared before calling showBanner, which now sees a ready provider and
						// posts to the UI thread instead of queuing again.
						_showBannerWhenManagerIsReady = false;
						this.showBanner(_showBannerWhenManagerIsReadyAdFormat);
					}
				}
			}
		}
	}
    
    public void showBanner( final int adFormat )
    {		
    	// Formats outside 0 to 15 are only logged; for example, 16 logs "Can not show banner
    	// format 16".
    	if( _bannerAdProvider != null && adFormat >= 0 && adFormat <= 15 )
    	{
    		if( !_bannerAdProvider.getIsReady() )
    		{
    			Log.e("GSBannerAdManager", "Unable to show banner will wait manager to be ready");
				
    			// Only the first format requested while the provider is not ready is kept. Later
    			// calls cannot replace it until that request has run or hideBanner has cancelled it.
    			if( !_showBannerWhenManagerIsReady )
				{
    				_showBannerWhenManagerIsReady = true;
					_showBannerWhenManagerIsReadyAdFormat = adFormat;
				}
    		}
    		else
	    	{
		    	// View changes are posted to the UI thread; adFormat is final so the Runnable can
		    	// capture it.
		    	GSPlayerActivity.Instance.runOnUiThread(new Runnable() {
		    		public void run() 
		    		{
		    			try
				    	{		
				    		Log.e("GSBannerAdManager", "cleanupBannerAd");
				    		// Runs first so that this manager has at most one banner view attached
				    		// at a time.
				    		cleanupBannerAd();
				    		
				    		Log.e("GSBannerAdManager", "getting banner");
				    		View adView = _bannerAdProvider.getBanner(adFormat);
				    		
				    		if( adView != null )
				    		{		    			
								GSPlayerActivity activity = GSPlayerActivity.Instance;
								RelativeLayout.LayoutParams bannerLayout = new RelativeLayout.LayoutParams( 
										ViewGroup.LayoutParams.MATCH_PARENT, 
										ViewGroup.LayoutParams.WRAP_CONTENT 
									);
								// Only the bottom position aligns to the parent's bottom; every
								// other position aligns to the top.
								if( GSBannerAdProvider.convertToPositionIndexForBannerFormat(adFormat) == GSBannerAdProvider.GSBannerPosition.GSBannerBottom )
								{
									bannerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
								}
								else
								{
									bannerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								}
								// If the root layout is missing, the new banner is not attached
								// and _bannerView stays null.
								RelativeLayout rootLayout = activity.findViewById(R.id.rootViewGroup);
								if( rootLayout != null )
								{
									rootLayout.addView(adView, bannerLayout);
									adView.bringToFront();
									_bannerView = adView;
								}
								else
								{
									Log.e("GSBannerAdManager", "rootLayout is null");
								}
				    		}
				    	}
				    	catch( Exception err )
				    	{
				    		// Reflection and invocation errors wrap the real failure, so the cause
				    		// is logged when present.
				    		Throwable cause = err.getCause() != null ? err.getCause() : err;
				    		Log.e("GSBannerAdManager", "Displaying a banner cause " + cause.getMessage());
				    	}
		    		}
		    	});
	    	}
    	}
    	else
    	{
    		Log.e("GSBannerAdManager", "Can not show banner format " + adFormat);
    	}
    }
    
    public void hideBanner()
	{
		if( _bannerAdProvider != null )
		{
			// Cancels any queued show, so a later readiness event cannot bring the banner back
			// after a hide.
			_showBannerWhenManagerIsReady = false;
			GSPlayerActivity.Instance.runOnUiThread(new Runnable() {
				public void run() 
				{
					cleanupBannerAd();
				}
			});
		}
	}
    
    private void cleanupBannerAd()
    {
    	if( _bannerView != null )
    	{
			// The view was added to the root layout in showBanner, so its parent is that layout.
			ViewGroup parent = ((ViewGroup)_bannerView.getParent());
			parent.removeView(_bannerView);
			_bannerView = null;	
    	}
		
    	if( _bannerAdProvider != null )
    	{
    		// Provider cleanup runs even when no view was attached.
    		_bannerAdProvider.cleanupBanner();
    	}
    }
    
    public void onStart()
    {
    	if( _bannerAdProvider != null )
			_bannerAdProvider.onStart();
    }
    
    public void onPause()
    {
    	if( _bannerAdProvider != null )
			_bannerAdProvider.onPause();
    }
    
    public void onResume()
    {
    	if( _bannerAdProvider != null )
			_bannerAdProvider.onResume();
    }
    
    public void onStop()
    {
    	if( _bannerAdProvider != null )
			_bannerAdProvider.onStop();
    }
    
    public void onDestroy()
    {
    	if( _bannerAdProvider != null )
			_bannerAdProvider.onDestroy();
    }
}
