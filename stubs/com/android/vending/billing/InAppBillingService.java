/*
 * Stand-in for the Play Store's billing service (the store is not rebuilt): a Binder that answers
 * the player's billing calls from its own catalogue and owned purchases. Both start empty, so it
 * answers unpaid: only a test's own calls to list and own fill them. It cannot sign purchases.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private final Context _context;
	private final Map<String, String> _catalogue = new LinkedHashMap<>();
	private final Map<String, String> _owned = new LinkedHashMap<>();
	private String _buying;
	public int skuDetailsCalls;

	public InAppBillingService(Context context)
	{
		_context = context;
	}

	public synchronized void list(String productId, String title, String price)
	{
		_catalogue.put(productId, new JSONObject(Map.of("productId", productId, "title", title, "price", price)).toString());
	}

	/** Owns productId in purchaseState (0 purchased, 1 canceled, 2 refunded); returns its data. */
	public synchronized String own(String productId, int purchaseState)
	{
		String data = purchase(productId, purchaseState);
		_owned.put(token(productId), data);
		return data;
	}

	/** Answers the purchase screen that getBuyIntent opened last, or gives null while none is open. */
	public synchronized Intent purchaseScreenResult(boolean confirmed)
	{
		if (_buying == null)
			return null;
		String data = confirmed ? own(_buying, 0) : purchase(_buying, 1);
		_buying = null;
		return new Intent().putExtra("RESPONSE_CODE", confirmed ? 0 : 1)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "unsigned");
	}

	private static String purchase(String productId, int purchaseState)
	{
		return new JSONObject(Map.of("productId", productId, "purchaseToken", token(productId), "purchaseState", purchaseState)).toString();
	}

	private static String token(String productId)
	{
		return "token:" + productId;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		skuDetailsCalls++;
		ArrayList<String> details = new ArrayList<>();
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (_catalogue.containsKey(productId))
				details.add(_catalogue.get(productId));
		}
		Bundle response = answer(0);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (_owned.containsKey(token(sku)))
			return answer(7);
		if (!_catalogue.containsKey(sku))
			return answer(4);
		_buying = sku;
		Bundle response = answer(0);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle response = answer(0);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(_owned.values()));
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(_owned.size(), "unsigned")));
		return response;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return _owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", responseCode);
		return response;
	}
}
