/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

public final class PurchaseResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, ALREADY_PURCHASED }

	private final RequestId _requestId;
	private final RequestStatus _requestStatus;
	private final Receipt _receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt)
	{
		_requestId = requestId;
		_requestStatus = requestStatus;
		_receipt = receipt;
	}

	public RequestId getRequestId()
	{
		return _requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return _requestStatus;
	}

	public Receipt getReceipt()
	{
		return _receipt;
	}
}
