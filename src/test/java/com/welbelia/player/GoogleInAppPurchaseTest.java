/*
 * Runs the Google Play store path. The store is registered where Android finds the billing service
 * before start, so the provider binds it. purchaseScreen answers buyItem through onActivityResult,
 * and @After passes destroy on to the provider.
 */
package com.welbelia.player;

import static com.welbelia.common.PlayerExample.drawUntil;
import static com.welbelia.common.PlayerExample.purchaseScreen;
import static com.welbelia.common.PlayerExample.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.common.PlayerExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchaseTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh store.
	 */
	private InAppBillingService _store = new InAppBillingService(RuntimeEnvironment.getApplication());
	private ActivityController<GSPlayerActivity> _player;
	private IGSIAPProvider _iap;

	@Before
	public void start()
	{
		_player = PlayerExample.start(_store);
		_iap = _player.get().getIAPProvider();
		_store.list("android.test.purchased", "Test item", "$0.99");
		_store.list("com.welbelia.gems", "Gems", "$1.99");
		_store.list("com.welbelia.noads", "No ads", "$2.99");
	}

	@After
	public void stop()
	{
		_player.pause().stop().destroy();
	}

	private static String state(String itemId)
	{
		return GSPurchaseTable.GetItemState(GSPurchaseTable.GetRowForItemId(itemId));
	}

	/**
	 * buyItem must mark the item pending at once. The user's confirm or cancel then arrives
	 * through onActivityResult.
	 */
	private void buy(String itemId, boolean confirmed) throws InterruptedException
	{
		_iap.buyItem(itemId);
		assertSame("pending", state(itemId));
		purchaseScreen(_store, confirmed);
	}

	@Test
	public void theBoundStoreInitializesIt()
	{
		assertTrue(_iap.getIsInitialized());
	}

	@Test
	public void requestPurchaseDataAsksInBatchesOf20() throws InterruptedException
	{
		// Twenty ids the store does not list, then gems. Two skuDetails calls show the request is
		// split into a batch of 20 and a batch of 1.
		String[] itemIds = new String[21];
		for (int i = 0; i < 20; i++)
			itemIds[i] = "item" + i;
		itemIds[20] = "com.welbelia.gems";
		_iap.requestPurchaseData(itemIds);
		drawUntil(() -> told("InAppPurchaseDataReceived"));
		assertTrue(told("row [com.welbelia.gems, Gems, $1.99, unpurchased, true]"));
		assertEquals(2, _store.skuDetailsCalls);
	}

	@Test
	public void buyItemKeepsThePurchaseCheck() throws InterruptedException
	{
		buy("android.test.purchased", true);
		assertSame("purchased", state("android.test.purchased"));
		// A confirmed purchase of gems is still expected to leave it unpurchased, so a
		// confirmation alone does not mark an item bought.
		buy("com.welbelia.gems", true);
		assertSame("unpurchased", state("com.welbelia.gems"));
		buy("com.welbelia.noads", false);
		assertSame("unpurchased", state("com.welbelia.noads"));

		// With noads already owned, buyItem is expected to mark it purchased without any purchase
		// screen.
		_store.own("com.welbelia.noads", 0);
		_iap.buyItem("com.welbelia.noads");
		drawUntil(() -> state("com.welbelia.noads") != "pending");
		assertSame("purchased", state("com.welbelia.noads"));
		// An id missing from the table must not throw.
		_iap.buyItem("unknown");
	}

	@Test
	public void consumeItemGivesABoughtItemBack() throws InterruptedException
	{
		buy("android.test.purchased", true);
		_iap.consumeItem("android.test.purchased");
		drawUntil(() -> state("android.test.purchased") == "unpurchased");
		assertSame("unpurchased", state("android.test.purchased"));
		// The store's purchase list must be empty after the consume.
		assertTrue(_store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void restorePurchasesMarksVerifiedOwnedItems() throws InterruptedException
	{
		_store.own("android.test.purchased", 0);
		_store.own("android.test.refunded", 2);
		_store.own("com.welbelia.gems", 0);
		// Preset to purchased, so the test shows that restore can also clear a state back to
		// unpurchased.
		GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId("android.test.refunded"), "purchased");
		_iap.restorePurchases();
		drawUntil(() -> state("android.test.purchased") == "purchased");
		assertSame("purchased", state("android.test.purchased"));
		assertSame("unpurchased", state("android.test.refunded"));
		// As in buyItemKeepsThePurchaseCheck, gems stays unpurchased even though the store owns
		// it.
		assertSame("unpurchased", state("com.welbelia.gems"));
	}
}
