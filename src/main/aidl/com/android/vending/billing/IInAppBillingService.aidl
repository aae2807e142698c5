package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play Store's in-app billing service, version 3: the calls this plug-in makes, in the order
 * the store declares them. Every call names the billing API version and the caller's package; a
 * type is "inapp" or "subs". A Bundle answer carries its RESPONSE_CODE beside its data.
 */
interface IInAppBillingService
{
	/** 0 when the store supports this API version for the type. */
	int isBillingSupported(int apiVersion, String packageName, String type);

	/** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON string a product. */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

	/** The answer holds BUY_INTENT, the PendingIntent of the store's purchase screen. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	/**
	 * One page of owned items: INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
	 * INAPP_DATA_SIGNATURE_LIST, and INAPP_CONTINUATION_TOKEN while more pages follow.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	/** 0 when the purchase with this token was consumed. */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
