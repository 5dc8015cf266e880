package com.welbelia.player;

/** The outcome of a purchase, as AmazonInAppPurchase.onAmazonInAppPurchaseFinished reports it. */
public enum PurchaseResult
{
	SUCCESS, RESTORED, FAIL, CANCEL
}
