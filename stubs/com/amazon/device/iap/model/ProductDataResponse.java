/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED }

	private final Map<String, Product> _productData;

	public ProductDataResponse(Map<String, Product> productData)
	{
		_productData = productData;
	}

	public RequestStatus getRequestStatus()
	{
		return _productData != null ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
	}

	public Map<String, Product> getProductData()
	{
		return _productData;
	}
}
