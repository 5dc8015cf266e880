/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED }

	private final List<Receipt> _receipts;

	public PurchaseUpdatesResponse(List<Receipt> receipts)
	{
		_receipts = receipts;
	}

	public RequestStatus getRequestStatus()
	{
		return _receipts != null ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
	}

	public List<Receipt> getReceipts()
	{
		return _receipts;
	}
}
