package com.welbelia.common;

import android.content.Intent;

/**
 * An in-app purchase store as the game sees it. GSPlayerActivity creates one and hands its
 * lifecycle on; the results reach GSPurchaseTable and the game's events.
 */
public interface IGSIAPProvider
{
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	/** Returns true when the result was this provider's. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	boolean getIsInitialized();
	void buyItem(String itemId);
	void consumeItem(String itemId);
	void requestPurchaseData(String[] itemIds);
	void restorePurchases();
}
