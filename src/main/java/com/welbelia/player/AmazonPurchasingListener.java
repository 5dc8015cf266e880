/*
 * Receives PurchasingService callbacks and applies them to GSPurchaseTable. Three static
 * concurrent maps are shared with AmazonInAppPurchase: products by SKU, pending requests by
 * request id, and receipt ids of consumables awaiting consumption. The constructor publishes
 * Instance, which serves as the initialization flag. Product, purchase-update and purchase
 * callbacks wrap their table changes in a Runnable handed to the renderer's threadSafeRaiseEvent.
 * Each Runnable ends with UpdatePurchaseTable, and the product and purchase handlers then raise a
 * game event. Non-consumables are fulfilled as soon as they are seen, while a consumable's receipt
 * is kept until consumeItem fulfills it and resets the row.
 */
package com.welbelia.player;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonPurchasingListener implements PurchasingListener 
{
	/** Tag used for log messages from this class. */
	private static final String TAG = "AmazonPurchasingListener";
	
	/** Singleton listener. */
	public static AmazonPurchasingListener Instance;
	
	/**
	 * Filled only for SKUs that have a row in the purchase table.
	 */
	private static Map<String, Product> _items = new ConcurrentHashMap<String, Product>();
	/**
	 * Entries are added by buyItem and removed when the matching purchase response arrives.
	 */
	private static Map<RequestId, String> _requests = new ConcurrentHashMap<RequestId, String>();
	/**
	 * Keyed by SKU; consumeItem reads and removes an entry before fulfilling it.
	 */
	private static Map<String, String> _receipts = new ConcurrentHashMap<String, String>();
	
	/** The current user id. */
	private String _currentUserId = null;
	
	/** The current user's marketplace. */
	private String _currentMarketplace = null;
	
    /** The boolean representing if the in app purchases are available for this user. */
	private boolean _available = false;
	
	/**
	 * Returns whether the listener has been instantiated to listen to purchases.
	 * 
	 * @return True if the listener is available; otherwise, false.
	 */
	public static boolean getIsInitialized()
	{
		return (Instance != null);
	}
	
	/**
	 * Returns true if in-app purchases are available.
	 * 
	 * @return True if in-app purchases are available; otherwise, false.
	 */
	public boolean getIsAvailable()
	{
		return _available;
	}
	
	/**
	 * Returns true if the device is in sandbox mode (for testing).
	 * 
	 * @return True if the device is in sandbox mode; otherwise, false.
	 */
	public static boolean getIsSandboxMode()
	{
		return PurchasingService.IS_SANDBOX_MODE;
	}
	
	/**
	 * Constructs a new AmazonPurchasingListener instance.
	 */
	public AmazonPurchasingListener()
	{
		// The last constructed instance wins; a non-null Instance is what getIsInitialized
		// reports.
		Instance = this;
	}
	
	public static void AddRequest( RequestId requestId, String itemId )
	{
		_requests.put( requestId, itemId );
	}
	
	public static String GetReceiptId( String itemId )
	{
		return _receipts.get( itemId );
	}
	
	public static void RemoveReceiptId( String itemId )
	{
		_receipts.remove( itemId );
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		
        switch( status ) 
        {
            case SUCCESSFUL:
            	// Availability becomes true only on a successful reply; any other status sets it
            	// false.
            	_currentUserId = response.getUserData().getUserId();
                _currentMarketplace = response.getUserData().getMarketplace();
        		_available = true;
                break;

            default:
        		_available = false;
        		break;
        }
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		
	    switch( status ) 
	    {
	        case SUCCESSFUL:
	        	final Map<String, Product> products = response.getProductData();
	        	gameRenderer.threadSafeRaiseEvent(
	    			new Runnable() { 
	    				@Override
	    				public void run() 
	    				{
	    					for( String key : products.keySet() )
	        				{
	        					Product product = products.get(key);
	        					String productId = product.getSku();
	        					// SKUs with no table row are skipped; matching rows take their
	        					// name and price from the store.
	        					int row = GSPurchaseTable.GetRowForItemId(productId);
	        					if( row >= 0 )
	        					{
	        						_items.put(productId, product);	        						
	        						
	        						final String productTitle = product.getTitle();
		        					final String price = product.getPrice();
		        					
		        					GSPurchaseTable.SetItemName(row, productTitle);
		        					GSPurchaseTable.SetItemPrice(row, price);
	        					}
	        				}
	        	        	
	        	        	// The table update and the event happen once after the loop, even when
	        	        	// no product matched.
	        	        	GSPurchaseTable.UpdatePurchaseTable();
	        	        	
	        				gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
	    				}
	    			}
				);
	            break;
	        
	        default:
    			// A failed product request also marks purchases unavailable.
    			_available = false;
    			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
        		break;
	    }
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) 
	{
		// Unsuccessful updates are dropped without raising any event.
		if( response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL )
		{
			final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			gameRenderer.threadSafeRaiseEvent(
			new Runnable() { 
				@Override
				public void run() 
				{
		        	for( Receipt receipt : response.getReceipts() )
		        	{
		        		// Canceled receipts are skipped, and their rows keep whatever state they
		        		// had.
		        		if( !receipt.isCanceled() )
		        		{
		        			String productId = receipt.getSku();
		        			int row = GSPurchaseTable.GetRowForItemId(productId);
		        			if( row >= 0 )
		        			{
		        				GSPurchaseTable.SetItemState(row, "purchased");
		        				
		        				// A non-consumable is fulfilled now; a consumable keeps its
		        				// receipt so consumeItem can fulfill it and reset the row to
		        				// unpurchased.
		        				if( !GSPurchaseTable.IsConsumable(row) )
		        					PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		        				else
		        					_receipts.put(productId, receipt.getReceiptId());
		        			}
		        		}
		        	}
		        	
		        	GSPurchaseTable.UpdatePurchaseTable();
				}
			});
		}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response)
	{
		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		// Removed on every status, so the request map does not grow; itemId is null if the id was
		// never recorded.
		final String itemId = _requests.remove( response.getRequestId() );
		gameRenderer.threadSafeRaiseEvent(
			new Runnable() { 
				@Override
				public void run() 
				{
					// Statuses other than success or already-purchased keep this default, moving a
					// "pending" row back to "unpurchased" so it can be bought again.
					String itemState = "unpurchased";
					int row = -1;
					switch( response.getRequestStatus() )
					{
						case SUCCESSFUL:
							Receipt receipt = response.getReceipt();
							String productId = receipt.getSku();
							row = GSPurchaseTable.GetRowForItemId(productId);
							if( row >= 0 )
							{							
								itemState = "purchased";
								if( !GSPurchaseTable.IsConsumable(row) )
									PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
								else
									_receipts.put(productId, receipt.getReceiptId());
							}
							break;
							
						case ALREADY_PURCHASED:
							itemState = "purchased";
							// This status carries no receipt, so the row comes from the item id
							// that buyItem recorded, and no consumable receipt is stored.
							row = GSPurchaseTable.GetRowForItemId(itemId);
							break;
							
						default:
							row = GSPurchaseTable.GetRowForItemId(itemId);
							break;
					}
					
					// When no row is found, for an unknown SKU or request, the table is not
					// changed and no event is raised.
					if( row >= 0 )
					{
						GSPurchaseTable.SetItemState(row, itemState);
	        			GSPurchaseTable.UpdatePurchaseTable();
	        			
						// An already-purchased reply is reported to the game as success.
						if( itemState == "purchased" )
							gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
						else
							gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);
					}
				}
			}
		);
	}
}
