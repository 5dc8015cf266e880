package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;

import com.welbelia.player.AmazonInAppPurchase;
import com.welbelia.player.GoogleInAppPurchase;

/**
 * The player's start: it opens the game view, loads the purchase table, creates the renderer, the
 * banner ads and the in-app purchase store, and hands the lifecycle on to them.
 */
public class GSPlayerActivity extends Activity
{
	public static GSPlayerActivity Instance;

	private GLSurfaceView _gameView;
	private GameRenderer _renderer;
	private GSIBannerAdManager _bannerAdManager;
	private IGSIAPProvider _iapProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Instance = this;
		setContentView(R.layout.main);
		GSPurchaseTable.Load(this);

		_renderer = new GameRenderer();
		_gameView = findViewById(R.id.gameView);
		_gameView.setEGLContextClientVersion(2);
		_gameView.setRenderer(_renderer);

		_bannerAdManager = new GSBannerAdManager();
		// Amazon devices buy through the Amazon Appstore, every other device through Google Play.
		if( GameCircleSupported() )
			_iapProvider = new AmazonInAppPurchase();
		else
			_iapProvider = new GoogleInAppPurchase();
	}

	/** True on an Amazon device. */
	public boolean GameCircleSupported()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public GameRenderer getRenderer()
	{
		return _renderer;
	}

	public GSIBannerAdManager getBannerAdManager()
	{
		return _bannerAdManager;
	}

	public IGSIAPProvider getIAPProvider()
	{
		return _iapProvider;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_bannerAdManager.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_gameView.onResume();
		_bannerAdManager.onResume();
		_iapProvider.onResume();
	}

	@Override
	protected void onPause()
	{
		_bannerAdManager.onPause();
		_iapProvider.onPause();
		_gameView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_bannerAdManager.onStop();
		_iapProvider.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		_bannerAdManager.onDestroy();
		_iapProvider.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( !_iapProvider.onActivityResult(requestCode, resultCode, data) )
			super.onActivityResult(requestCode, resultCode, data);
	}
}
