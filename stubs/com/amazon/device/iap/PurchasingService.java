/*
 * Stand-in for the Amazon IAP SDK's PurchasingService (the Appstore is not rebuilt). It keeps the
 * registered listener and answers each call with a new RequestId and, on the main thread, a
 * response made from its own state: a signed-in user, products and receipts. It answers unpaid:
 * products, payments and receipts start empty at each registerListener, and only a test's own
 * calls (addProduct, pay, addReceipt) fill them.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService
{
	public static final boolean IS_SANDBOX_MODE = true;

	private static PurchasingListener _listener;
	private static final Map<String, Product> _products = new HashMap<>();
	private static final Set<String> _consumables = new HashSet<>();
	private static final Set<String> _paid = new HashSet<>();
	private static final List<Receipt> _receipts = new ArrayList<>();
	private static int _receiptCount;

	public static synchronized void registerListener(Context context, PurchasingListener listener)
	{
		_listener = listener;
		_products.clear();
		_consumables.clear();
		_paid.clear();
		_receipts.clear();
	}

	public static synchronized void addProduct(String sku, String title, String price, boolean consumable)
	{
		_products.put(sku, new Product(sku, title, price));
		if (consumable)
			_consumables.add(sku);
	}

	/** Pays for one purchase of sku. */
	public static synchronized void pay(String sku)
	{
		_paid.add(sku);
	}

	public static synchronized Receipt addReceipt(String sku, boolean canceled)
	{
		Receipt receipt = new Receipt("receipt-" + ++_receiptCount, sku, canceled);
		_receipts.add(receipt);
		return receipt;
	}

	/** The receipts held, each an item owned or a consumable not yet fulfilled. */
	public static synchronized List<Receipt> getReceipts()
	{
		return new ArrayList<>(_receipts);
	}

	public static RequestId getUserData()
	{
		final UserDataResponse response = new UserDataResponse(new UserData("sandbox-user", "US"));
		return answer(new RequestId(), () -> _listener.onUserDataResponse(response));
	}

	public static synchronized RequestId getProductData(Set<String> skus)
	{
		final Map<String, Product> products = new HashMap<>();
		for (String sku : skus)
		{
			if (_products.containsKey(sku))
				products.put(sku, _products.get(sku));
		}
		return answer(new RequestId(), () -> _listener.onProductDataResponse(new ProductDataResponse(products)));
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(getReceipts());
		return answer(new RequestId(), () -> _listener.onPurchaseUpdatesResponse(response));
	}

	public static synchronized RequestId purchase(String sku)
	{
		RequestId requestId = new RequestId();
		Receipt receipt = null;
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		if (!_consumables.contains(sku) && held(sku))
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else if (_products.containsKey(sku) && _paid.remove(sku))
		{
			receipt = addReceipt(sku, false);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
		return answer(requestId, () -> _listener.onPurchaseResponse(response));
	}

	/** Fulfilling a consumable's receipt gives it up; an entitlement stays held. */
	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		if (result == FulfillmentResult.FULFILLED)
			_receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId) && _consumables.contains(receipt.getSku()));
	}

	private static boolean held(String sku)
	{
		for (Receipt receipt : _receipts)
		{
			if (receipt.getSku().equals(sku) && !receipt.isCanceled())
				return true;
		}
		return false;
	}

	private static RequestId answer(RequestId requestId, Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
		return requestId;
	}
}
