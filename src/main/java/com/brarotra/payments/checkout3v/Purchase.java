package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its purchase JSON, e.g.
 * {"orderId":"...","productId":"gem1","developerPayload":"...","purchaseToken":"...",...}, and the
 * store's signature of exactly that JSON. Both are kept as the store sent them, since the game's
 * server verifies the signature against the original text.
 */
public class Purchase 
{
	/**
	 * "inapp" or "subs"
	 */
	final String mItemType;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;
	
	Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	/**
	 * The string given to the purchase flow, returned by the store with the purchase
	 */
	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}
	
	/**
	 * Names the purchase in consumePurchase
	 */
	String getToken()
	{
		return mToken;
	}
	
	public String getOriginalJson()
	{
		return mOriginalJson;
	}
	
	public String getSignature()
	{
		return mSignature;
	}
}
