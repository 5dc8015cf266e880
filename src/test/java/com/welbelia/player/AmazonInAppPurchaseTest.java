/*
 * Runs the Amazon store path. The manufacturer is set to Amazon before start, so onCreate picks
 * AmazonInAppPurchase. PurchasingService posts each answer to the main thread, where the idle
 * inside drawUntil runs it. drawUntil also draws frames, so engine events queued on the renderer
 * run, and told reads them from the engine's log.
 */
package com.welbelia.player;

import static com.welbelia.common.PlayerExample.drawUntil;
import static com.welbelia.common.PlayerExample.told;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.common.PlayerExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchaseTest
{
	private IGSIAPProvider _iap;

	@Before
	public void start()
	{
		// Must come before start, because onCreate reads Build.MANUFACTURER.
		ShadowBuild.setManufacturer("Amazon");
		_iap = PlayerExample.start(null).get().getIAPProvider();
		// Added after start, because each registerListener empties PurchasingService's products.
		PurchasingService.addProduct("com.welbelia.gems", "Gems", "$1.99", true);
		PurchasingService.addProduct("com.welbelia.noads", "No ads", "$2.99", false);
	}

	private static String state(String itemId)
	{
		// Both helpers look the row up by id, so an id missing from the table would give row -1.
		return GSPurchaseTable.GetItemState(GSPurchaseTable.GetRowForItemId(itemId));
	}

	@Test
	public void anAmazonDeviceUsesTheAmazonStore()
	{
		assertTrue(_iap instanceof AmazonInAppPurchase);
		assertTrue(_iap.getIsInitialized());
		// The resume asked for the user's data, and the answer made purchases available.
		assertTrue(AmazonPurchasingListener.Instance.getIsAvailable());
	}

	@Test
	public void requestPurchaseDataWritesNamesAndPrices() throws InterruptedException
	{
		// unknown is no product, so only gems gets a row. Its name and price come from the store,
		// while its state and consumable flag come from the table.
		_iap.requestPurchaseData(new String[] { "com.welbelia.gems", "unknown" });
		drawUntil(() -> told("InAppPurchaseDataReceived"));
		assertTrue(told("row [com.welbelia.gems, Gems, $1.99, unpurchased, true]"));
	}

	@Test
	public void purchaseDataIsNotAvailableOnAFailedAnswerOrUninitialized() throws InterruptedException
	{
		AmazonPurchasingListener listener = AmazonPurchasingListener.Instance;
		// With the listener instance cleared, the request is expected to raise
		// InAppPurchaseDataNotAvailable.
		AmazonPurchasingListener.Instance = null;
		_iap.requestPurchaseData(new String[] { "com.welbelia.gems" });
		drawUntil(() -> told("InAppPurchaseDataNotAvailable"));
		assertTrue(told("InAppPurchaseDataNotAvailable"));

		// Clears the log so the next told sees only the event from the failed answer.
		ShadowLog.reset();
		// A response built on null products stands for a failed answer.
		listener.onProductDataResponse(new ProductDataResponse(null));
		drawUntil(() -> told("InAppPurchaseDataNotAvailable"));
		assertTrue(told("InAppPurchaseDataNotAvailable"));
	}

	@Test
	public void buyItemOfAPaidItemSucceedsAndOfAnUnpaidOneFails() throws InterruptedException
	{
		// One payment allows one successful purchase. The first buyItem marks gems pending at
		// once, and the second buyItem, made while it is pending, must not raise InAppFailure.
		PurchasingService.pay("com.welbelia.gems");
		_iap.buyItem("com.welbelia.gems");
		assertSame("pending", state("com.welbelia.gems"));
		_iap.buyItem("com.welbelia.gems");
		drawUntil(() -> told("InAppSuccess"));
		assertSame("purchased", state("com.welbelia.gems"));
		assertFalse(told("InAppFailure"));

		// noads was never paid, so PurchasingService answers FAILED and the state falls back to
		// unpurchased.
		_iap.buyItem("com.welbelia.noads");
		drawUntil(() -> told("InAppFailure"));
		assertSame("unpurchased", state("com.welbelia.noads"));
	}

	@Test
	public void consumeItemFulfilsTheReceipt() throws InterruptedException
	{
		PurchasingService.pay("com.welbelia.gems");
		_iap.buyItem("com.welbelia.gems");
		drawUntil(() -> told("InAppSuccess"));
		// Expected to reset the state without waiting. notifyFulfillment removes only consumables'
		// receipts, so an empty list shows the gems receipt was fulfilled.
		_iap.consumeItem("com.welbelia.gems");
		assertSame("unpurchased", state("com.welbelia.gems"));
		assertTrue(PurchasingService.getReceipts().isEmpty());
	}

	@Test
	public void restorePurchasesSkipsCanceledReceipts() throws InterruptedException
	{
		// The two receipts held restore as purchased, while the canceled one leaves its item
		// unpurchased. The gems receipt id is kept for later fulfilment.
		PurchasingService.addReceipt("com.welbelia.noads", false);
		PurchasingService.addReceipt("com.welbelia.gems", false);
		PurchasingService.addReceipt("android.test.refunded", true);
		_iap.restorePurchases();
		drawUntil(() -> state("com.welbelia.noads") == "purchased");
		assertSame("purchased", state("com.welbelia.noads"));
		assertSame("purchased", state("com.welbelia.gems"));
		assertNotNull(AmazonPurchasingListener.GetReceiptId("com.welbelia.gems"));
		assertSame("unpurchased", state("android.test.refunded"));
	}

	@Test
	public void onAmazonInAppPurchaseFinishedRaisesItsEvent() throws InterruptedException
	{
		// Each call raises one event, and RESTORED also logs its item ids. The test waits for the
		// last event, then checks that the other three were raised too.
		AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.SUCCESS);
		AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.RESTORED, new String[] { "com.welbelia.noads" });
		AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.FAIL);
		AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.CANCEL);
		drawUntil(() -> told("InAppCancelled"));
		assertTrue(told("InAppSuccess") && told("InAppRestore [com.welbelia.noads]") && told("InAppFailure"));
	}
}
