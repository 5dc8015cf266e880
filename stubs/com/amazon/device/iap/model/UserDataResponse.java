/* Stand-in for the Amazon IAP SDK (the Appstore is not rebuilt): called members only. */
package com.amazon.device.iap.model;

public final class UserDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED }

	private final UserData _userData;

	public UserDataResponse(UserData userData)
	{
		_userData = userData;
	}

	public RequestStatus getRequestStatus()
	{
		return _userData != null ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
	}

	public UserData getUserData()
	{
		return _userData;
	}
}
