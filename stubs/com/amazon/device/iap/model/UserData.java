/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

public final class UserData
{
	private final String _userId, _marketplace;

	public UserData(String userId, String marketplace)
	{
		_userId = userId;
		_marketplace = marketplace;
	}

	public String getUserId()
	{
		return _userId;
	}

	public String getMarketplace()
	{
		return _marketplace;
	}
}
