/*
 * Connects the game to the Google Play in-app billing service (API version 3) and mirrors purchase
 * state into GSPurchaseTable. The constructor binds to the Play Store service and starts a worker
 * thread. buyItem, consumeItem, requestPurchaseData and restorePurchases each put a Runnable on a
 * queue, and the worker runs those tasks one at a time in the order they were added. Purchase
 * results come back through onActivityResult. They are checked against an RSA key taken from
 * resources, and the purchase token is kept for consumeItem. Parsing of product details and
 * restored purchases is handed to the renderer thread through threadSafeRaiseEvent.
 */
package com.welbelia.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class GoogleInAppPurchase implements IGSIAPProvider
{
	/**
	 * Passed as the API version argument of every billing service call; TYPE "inapp" limits each
	 * call to one-time products.
	 */
	public static final int API_VERSION = 3;
	public static final String TYPE = "inapp";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Tags the purchase screen started by buyItem so that onActivityResult can pick out its
	 * result.
	 */
	private static final int GOOGLE_IAP_REQUEST_CODE = 1234; // Request code for Google IAP

	/**
	 * Google's reserved static test product IDs; purchases of these skip signature verification in
	 * both restorePurchases and onBuyItemResponse.
	 */
	private static Set<String> mTestItems = new TreeSet<String>(Arrays.asList(new String[] { "android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable" }));

	/**
	 * Base64 X.509 RSA public key that verifyPurchase checks purchase signatures against.
	 */
	private String mGoogleLicenseKey;
	/**
	 * Also serves as the worker's run flag: the loop keeps going while this is non-null, so
	 * nulling it (disconnect or onDestroy) stops the thread.
	 */
	private ServiceConnection mConnection;
	/**
	 * Stays null until onServiceConnected fires, so getIsInitialized reports false until the bind
	 * completes.
	 */
	private IInAppBillingService mService;
	private Context mContext;
	private Thread mIapThread;
	/**
	 * Tasks are offered from caller threads and polled by the worker, hence the lock-free
	 * concurrent queue.
	 */
	private Queue<Runnable> mIapQueue = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * Maps productId to purchase token. It is filled on the worker, on the activity-result path
	 * and on the renderer thread, so it must be a concurrent map.
	 */
	private Map<String, String> mPurchases = new ConcurrentHashMap<String, String>();

	public GoogleInAppPurchase()
	{
		try
		{
			mGoogleLicenseKey = GSPlayerActivity.Instance.getResources().getString(R.string.IAPKey);
			mContext = GSPlayerActivity.Instance.getApplicationContext();
			mConnection = new ServiceConnection()
			{
				// Called when the service is disconnected.
				public void onServiceDisconnected(ComponentName name)
				{
					mService = null;
					mConnection = null;
				}

				// Called when the service is connected.
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					mService = IInAppBillingService.Stub.asInterface(service);
				}
			};
	
			// Attempt to bind to the Google IAP service
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Checking for a matching service first sends devices without the Play Store down the
			// disabling path instead of binding.
			if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
			{
				// Bind to Google IAP service
				mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	
				// Create thread to process any pending in-app billing requests
				mIapThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Polls the queue every 100 ms. Once mConnection is null the loop exits
						// and any tasks still queued are never run.
						while (mConnection != null)
						{
							while (!mIapQueue.isEmpty())
							{
								Runnable r = mIapQueue.poll();
								r.run();
							}

							try { Thread.sleep(100); }
							catch (Exception e2) {}
						}

						mIapThread = null;
					}
				});
				mIapThread.start();
			}
			else
			{
				Log.e("GSIAP", "Google IAP unavailable on device, disabling IAP");
				// Clears context, connection and service so that getIsInitialized returns false
				// from then on.
				onDestroy();
			}
		}
		catch (Exception e)
		{
			Log.e("GSIAP", "Error creating Google IAP provider: " + e.toString());
			onDestroy();
		}
	}

	@Override
	public void onResume()
	{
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
		// Unbind errors are logged rather than thrown, so teardown always goes on to clear the
		// fields below.
		if (mContext != null && mConnection != null)
		{
			try
			{
				mContext.unbindService(mConnection);
			}
			catch (Exception e)
			{
				Log.e("GSIAP", "Error unbinding Google IAP connection: " + e.toString());
			}
		}

		mContext = null;
		mConnection = null;
		mService = null;
	}

	/**
	 * Only GOOGLE_IAP_REQUEST_CODE is handled and answered true; any other request code returns
	 * false so the caller can route it elsewhere.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean retVal = false;
		switch (requestCode)
		{
			case GOOGLE_IAP_REQUEST_CODE:
				onBuyItemResponse(resultCode, data);
				retVal = true;
				break;
		}

		return retVal;
	}

	/**
	 * True only when the service is bound and isBillingSupported returns RESULT_OK; a remote
	 * exception is logged and gives false.
	 */
	@Override
	public boolean getIsInitialized()
	{
		boolean retVal = false;

		if (mService != null)
		{
			try
			{
				String packageName = mContext.getPackageName();
				int isSupported = mService.isBillingSupported(API_VERSION, packageName, TYPE);
				if (isSupported == GoogleInAppPurchase.RESULT_OK)
				{
					retVal = true;
				}
			}
			catch (Exception e)
			{
				Log.e("GSIAP", e.toString());
			}
		}

		return retVal;
	}

	/**
	 * Marks the row "pending" right away on the caller thread, then the worker asks for a buy
	 * intent. On RESULT_OK it opens the Play purchase screen, whose outcome arrives via
	 * onActivityResult. ITEM_ALREADY_OWNED marks the row purchased without storing a token. Any
	 * other code, or an exception, puts the row back to unpurchased.
	 */
	@Override
	public void buyItem(final String itemId)
	{
		final int row = GSPurchaseTable.GetRowForItemId(itemId);
		GSPurchaseTable.SetItemState(row, "pending");
		GSPurchaseTable.UpdatePurchaseTable();

		mIapQueue.offer(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					String packageName = mContext.getPackageName();
					// The empty last argument is the developer payload.
					Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, packageName, itemId, TYPE, "");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if (response == GoogleInAppPurchase.RESULT_OK)
					{
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						GSPlayerActivity.Instance.startIntentSenderForResult(pendingIntent.getIntentSender(), GOOGLE_IAP_REQUEST_CODE, new Intent(), 0, 0, 0);
					}
					else
					{
						if (response == GoogleInAppPurchase.RESULT_ITEM_ALREADY_OWNED)
							GSPurchaseTable.SetItemState(row, "purchased");
						else
							GSPurchaseTable.SetItemState(row, "unpurchased");

						GSPurchaseTable.UpdatePurchaseTable();
					}
				}
				catch (Exception e)
				{
					Log.e("GSIAP", e.toString());
					GSPurchaseTable.SetItemState(row, "unpurchased");
					GSPurchaseTable.UpdatePurchaseTable();
				}
			}
		});
	}

	/**
	 * Runs only for items in the table that have a stored token. On RESULT_OK the token is dropped
	 * and the row is set to unpurchased, so the item can be bought again. Any other result leaves
	 * both unchanged.
	 */
	@Override
	public void consumeItem(final String itemId)
	{
		final int row = GSPurchaseTable.GetRowForItemId(itemId);
		if (row >= 0)
		{
			mIapQueue.offer(new Runnable() {
				@Override
				public void run()
				{
					String packageName = mContext.getPackageName();
					String token = mPurchases.get(itemId);
					if (token != null)
					{
						try
						{
							int result = mService.consumePurchase(API_VERSION, packageName, token);
							if (result == GoogleInAppPurchase.RESULT_OK)
							{
								mPurchases.remove(itemId);
								GSPurchaseTable.SetItemState(row, "unpurchased");
								GSPurchaseTable.UpdatePurchaseTable();
							}
						}
						catch (Exception e)
						{
							Log.e("GSIAP", e.toString());
						}
					}
				}
			});
		}
	}

	/**
	 * Queries details in batches of 20, so 45 IDs make calls of 20, 20 and 5. After a failed batch
	 * the loop breaks with skuList already cleared, so the flush below is skipped. An empty array
	 * skips all calls and still raises InAppPurchaseDataReceived.
	 */
	@Override
	public void requestPurchaseData(final String[] itemIds)
	{
		mIapQueue.offer(new Runnable() {
			@Override
			public void run()
			{
				boolean success = true;

				// Query the item details in batches of 20
				ArrayList<String> skuList = new ArrayList<String>();
				for (String item : itemIds)
				{
					skuList.add(item);
					if (skuList.size() == 20)
					{
						success = handleSkuDetails(skuList);
						skuList.clear();
						if (!success)
							break;
					}
				}

				// Flush out any remaining items
				if (skuList.size() > 0)
					success = handleSkuDetails(skuList);
				
				GSPurchaseTable.UpdatePurchaseTable();

				GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
				if (success)
					gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
				else
					gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
			}
		});
	}

	/**
	 * Asks for owned items with a null continuation token and does not read a continuation token
	 * from the response, so only the first page is handled. Parsing runs on the renderer thread,
	 * and rows whose productId is not in the table are skipped.
	 */
	@Override
	public void restorePurchases()
	{
		mIapQueue.offer(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					String packageName = mContext.getPackageName();
					Bundle response = mService.getPurchases(API_VERSION, packageName, TYPE, null);
					if (response.getInt("RESPONSE_CODE") == GoogleInAppPurchase.RESULT_OK)
					{
						GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
						gameRenderer.threadSafeRaiseEvent(new Runnable() {
							@Override
							public void run()
							{
								ArrayList<String> itemsList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
								for (int i = 0; i < itemsList.size(); i++)
								{
									String item = itemsList.get(i);
									// A missing or shorter signature list gives a null signature,
									// which makes verifyPurchase return false, so the item is not
									// marked purchased.
									String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
									try
									{
										JSONObject jsonData = new JSONObject(item);
										String productId = jsonData.getString("productId");
										int row = GSPurchaseTable.GetRowForItemId(productId);
										if (row >= 0)
										{
											int purchaseState = jsonData.getInt("purchaseState");
											// State 0 with a valid signature records the token and
											// marks the row purchased. States 1 and 2 mark it
											// unpurchased. Any other value leaves the row
											// unchanged.
											switch (purchaseState)
											{
												case 0: // Google Play Purchased
												{
													// Verify the integrity of the purchase
													if (mTestItems.contains(productId) || verifyPurchase(mGoogleLicenseKey, item, signature))
													{
														String token = jsonData.getString("purchaseToken");
														mPurchases.put(productId, token);
														GSPurchaseTable.SetItemState(row, "purchased");
													}
													else
													{
														Log.w("GSIAP", "Invalid signature received for product id " + productId);
													}
												} break;
												case 1: // Google Play Canceled
													GSPurchaseTable.SetItemState(row, "unpurchased");
													break;
												case 2: // Google Play Refunded
													GSPurchaseTable.SetItemState(row, "unpurchased");
													break;
											}
										}
									}
									catch (Exception e)
									{
										Log.e("GSIAP", e.toString());
									}
								}
								GSPurchaseTable.UpdatePurchaseTable();
							}
						});
					}
				}
				catch (Exception e)
				{
					Log.e("GSIAP", e.toString());
				}
			}
		});
	}

	/**
	 * Returns false only when the call throws. A non-OK RESPONSE_CODE still returns true and
	 * applies no names or prices.
	 */
	private boolean handleSkuDetails(ArrayList<String> skuList)
	{
		boolean success = true;
		try
		{
			String packageName = mContext.getPackageName();
			Bundle skuDetailsBundle = new Bundle();
			skuDetailsBundle.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle response = mService.getSkuDetails(API_VERSION, packageName, TYPE, skuDetailsBundle);
			if (response.getInt("RESPONSE_CODE") == GoogleInAppPurchase.RESULT_OK)
			{
				GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
				// Names and prices are applied later on the renderer thread, which then updates
				// the table again, as the worker's UpdatePurchaseTable may run before them.
				gameRenderer.threadSafeRaiseEvent(new Runnable() {
					@Override
					public void run()
					{
						ArrayList<String> itemsList = response.getStringArrayList("DETAILS_LIST");
						for (String item : itemsList)
						{
							try
							{
								JSONObject jsonData = new JSONObject(item);
								String productId = jsonData.getString("productId");
								int row = GSPurchaseTable.GetRowForItemId(productId);
								if (row >= 0)
								{
									String productTitle = jsonData.getString("title");
									String productPrice = jsonData.getString("price");
									GSPurchaseTable.SetItemName(row, productTitle);
									GSPurchaseTable.SetItemPrice(row, productPrice);
								}
							}
							catch (Exception e)
							{
								Log.e("GSIAP", e.toString());
							}
						}
						GSPurchaseTable.UpdatePurchaseTable();
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.e("GSIAP", e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Ignores resultCode and relies on the RESPONSE_CODE extra. A null intent, or purchase data
	 * that fails to parse, leaves the row as it was ("pending" from buyItem). Otherwise the row
	 * becomes purchased only when the code is OK or ALREADY_OWNED and the signature checks out.
	 */
	private void onBuyItemResponse(int resultCode, Intent data)
	{
		if (data != null)
		{
			String itemState = "unpurchased";

			int responseCode = getResponseCodeFromIntent(data);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				JSONObject jsonData = new JSONObject(purchaseData);
				String productId = jsonData.getString("productId");
				int row = GSPurchaseTable.GetRowForItemId(productId);
				if (row >= 0)
				{
					if (responseCode == RESULT_OK || responseCode == RESULT_ITEM_ALREADY_OWNED)
					{
						// Verify the integrity of the purchase
						if (mTestItems.contains(productId) || verifyPurchase(mGoogleLicenseKey, purchaseData, dataSignature))
						{
							String token = jsonData.getString("purchaseToken");
							mPurchases.put(productId, token);
							itemState = "purchased";
						}
						else
						{
							Log.w("GSIAP", "Invalid signature received for product id " + productId);
						}
					}

					GSPurchaseTable.SetItemState(row, itemState);
					GSPurchaseTable.UpdatePurchaseTable();
				}
			}
			catch (Exception e)
			{
				Log.e("GSIAP", e.toString());
			}
		}
	}

	/**
	 * The extra may arrive as an Integer or a Long. A missing code counts as OK. An unknown type
	 * gives -1, which matches no RESULT_ constant, so onBuyItemResponse marks the row unpurchased.
	 */
	private int getResponseCodeFromIntent(Intent i)
	{
		Object o = i.getExtras().get("RESPONSE_CODE");
		int retVal;
		if (o == null)
		{
			Log.w("GSIAP", "Intent with no response code, assuming OK (known issue)");
			retVal = GoogleInAppPurchase.RESULT_OK;
		}
		else if (o instanceof Integer)
		{
			retVal = ((Integer)o).intValue();
		}
		else if (o instanceof Long)
		{
			retVal = (int)((Long)o).longValue();
		}
		else
		{
			Log.w("GSIAP", "Intent with unknown response code type " + o.getClass().getName());
			retVal = -1;
		}

		return retVal;
	}

	/**
	 * Decodes the key as an X.509 RSA public key and checks a SHA1withRSA signature over the
	 * purchase JSON bytes against the Base64-decoded signature. Any exception at either stage
	 * yields false.
	 */
	private boolean verifyPurchase(String key, String purchaseData, String dataSignature)
	{
		boolean retVal = false;

		PublicKey publicKey;
		try
		{
			byte [] decodedKey = Base64.decode(key, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (Exception e)
		{
			Log.e("GSIAP", e.toString());
			return retVal;
		}

		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(purchaseData.getBytes());
			retVal = sig.verify(Base64.decode(dataSignature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e("GSIAP", e.toString());
		}

		return retVal;
	}
}
