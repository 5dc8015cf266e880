/*
 * Starts the player with no store registered and checks what onCreate builds, the purchase table
 * read from the raw file, and that the lifecycle runs through to destroy.
 */
package com.welbelia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.welbelia.player.GoogleInAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GSPlayerActivityTest
{
	@Test
	public void startOpensTheGameAndHandsTheLifecycleOn()
	{
		ActivityController<GSPlayerActivity> player = PlayerExample.start(null);
		GSPlayerActivity activity = player.get();
		assertSame(activity, GSPlayerActivity.Instance);
		assertTrue(((ViewGroup)activity.findViewById(R.id.rootViewGroup)).getChildAt(0) instanceof GLSurfaceView);
		assertNotNull(activity.getRenderer());
		assertTrue(activity.getBannerAdManager() instanceof GSBannerAdManager);
		// Not an Amazon device, and no Play Store: the Google Play provider, never initialized.
		assertTrue(activity.getIAPProvider() instanceof GoogleInAppPurchase);
		assertFalse(activity.getIAPProvider().getIsInitialized());

		// In the shipped table gems is row 2 and consumable, while row 3 is not.
		assertEquals(2, GSPurchaseTable.GetRowForItemId("com.welbelia.gems"));
		assertTrue(GSPurchaseTable.IsConsumable(2));
		assertFalse(GSPurchaseTable.IsConsumable(3));
		// assertSame checks the literal itself, since callers compare states with ==.
		assertSame("unpurchased", GSPurchaseTable.GetItemState(3));
		// equals(null) is false for every id, so null finds no row.
		assertEquals(-1, GSPurchaseTable.GetRowForItemId(null));
		assertEquals(-1, GSPurchaseTable.GetRowForItemId("unknown"));
		// These calls must return without throwing: set writes a row only when 0 <= row < the
		// table's size, so -1 is always ignored.
		GSPurchaseTable.SetItemState(-1, "purchased");
		GSPurchaseTable.SetItemState(4, "purchased");

		// Drives onPause, onStop and onDestroy, each handed on to the banner manager and the
		// purchase provider.
		player.pause().stop().destroy();
	}
}
