/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

public final class Receipt
{
	private final String _receiptId, _sku;
	private final boolean _canceled;

	public Receipt(String receiptId, String sku, boolean canceled)
	{
		_receiptId = receiptId;
		_sku = sku;
		_canceled = canceled;
	}

	public String getReceiptId()
	{
		return _receiptId;
	}

	public String getSku()
	{
		return _sku;
	}

	public boolean isCanceled()
	{
		return _canceled;
	}
}
