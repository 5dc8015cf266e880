/*
 * Implements IGSIAPProvider on top of PurchasingService. The constructor registers an
 * AmazonPurchasingListener only when GameCircleSupported() is true. getIsInitialized reads that
 * listener's static Instance, so buying, consuming, data requests and restores do nothing until
 * the registration has happened. buyItem marks the row pending and records the request id so that
 * the listener can resolve its asynchronous response. Results reach the game as renderer events.
 */
package com.welbelia.player;

import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonInAppPurchase implements IGSIAPProvider
{
	protected static final String _LogTag = "GSInAppPurchase";
	
	public AmazonInAppPurchase()
	{
		if( GSPlayerActivity.Instance.GameCircleSupported() )
			PurchasingService.registerListener(GSPlayerActivity.Instance.getApplicationContext(), new AmazonPurchasingListener());
	}
	
	@Override
	public void onResume() 
	{
		// The reply arrives in onUserDataResponse, which sets availability; this call is made
		// whether or not the listener was registered.
		PurchasingService.getUserData();
	}

	@Override
	public void onPause() 
	{
		
	}

	@Override
	public void onStop() 
	{
		
	}

	@Override
	public void onDestroy() 
	{
		
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}

	@Override
	public boolean getIsInitialized()
	{
		return AmazonPurchasingListener.getIsInitialized();
	}

	@Override
	public void buyItem(String itemId)
	{
		if( this.getIsInitialized() )
		{
			int row = GSPurchaseTable.GetRowForItemId(itemId);
			// Only rows in the "unpurchased" state can be bought, so a pending or purchased item
			// cannot be requested twice.
			if( row >= 0 && GSPurchaseTable.GetItemState(row) == "unpurchased" )
			{
				GSPurchaseTable.SetItemState(row, "pending");
				GSPurchaseTable.UpdatePurchaseTable();
				
				RequestId requestId = PurchasingService.purchase(itemId);
				
				// onPurchaseResponse uses this id to find the item when the response carries no
				// receipt.
				AmazonPurchasingListener.AddRequest(requestId, itemId);
			}
		}
	}

	@Override
	public void consumeItem(String itemId) 
	{
		if( this.getIsInitialized() )
		{
			int row = GSPurchaseTable.GetRowForItemId(itemId);
			String receiptId = AmazonPurchasingListener.GetReceiptId(itemId);
			// A receipt exists only for a consumable recorded by the listener; without one nothing
			// changes.
			if( receiptId != null && row >= 0 && GSPurchaseTable.IsConsumable(row) )
			{
				// Removed before notifying, so a repeated consume of the same item finds no
				// receipt and does nothing.
				AmazonPurchasingListener.RemoveReceiptId(itemId);
				PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
				GSPurchaseTable.SetItemState(row, "unpurchased");
				GSPurchaseTable.UpdatePurchaseTable();
			}
		}
	}

	@Override
	public void requestPurchaseData(String[] itemIds)
	{				
		if( this.getIsInitialized() )
		{
			Set<String> items = new HashSet<String>( Arrays.asList(itemIds) );
			PurchasingService.getProductData(items);
		}
		else
		{
			// Raised at once so the game is not left waiting for data that will never come.
			GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
		}
	}

	@Override
	public void restorePurchases() 
	{
		if( this.getIsInitialized() )
			PurchasingService.getPurchaseUpdates(false);
	}
	
	public static void onAmazonInAppPurchaseFinished( PurchaseResult result ) 
	{
		onAmazonInAppPurchaseFinished(result, null);
	}
	
	public static void onAmazonInAppPurchaseFinished( PurchaseResult result, String[] data ) 
	{
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		switch( result )
		{
		case SUCCESS:
			gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
			break;
		case RESTORED:
			// Uses data.length, so a RESTORED result must come with a non-null array, never
			// through the one-argument overload.
			gameRenderer.threadSafeRaiseEvent("InAppRestore", data, data.length);
			break;
		case FAIL:
			gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);
			break;
		case CANCEL:
			gameRenderer.threadSafeRaiseEvent("InAppCancelled", null, 0);
			break;
		default:
			 break;
		}
	}
}
