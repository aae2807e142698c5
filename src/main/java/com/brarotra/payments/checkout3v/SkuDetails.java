package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store's getSkuDetails describes it, e.g.
 * {"productId":"gem1","type":"inapp","price":"$0.99",...}. The price is the store's formatted
 * price in the user's currency.
 */
public class SkuDetails 
{
	private final String mSku;
	private final String mPrice;
	
	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public String getPrice()
	{
		return mPrice;
	}
}
