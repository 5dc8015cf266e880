/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

public final class Product
{
	private final String _sku, _title, _price;

	public Product(String sku, String title, String price)
	{
		_sku = sku;
		_title = title;
		_price = price;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getPrice()
	{
		return _price;
	}
}
