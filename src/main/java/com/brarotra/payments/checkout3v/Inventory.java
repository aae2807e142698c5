package com.brarotra.payments.checkout3v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the details of the products asked for (and of those owned),
 * and the purchases the store holds, each keyed by SKU.
 */
public class Inventory 
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	
	/**
	 * @return null when the store does not know the SKU or its details were not queried
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}
	
	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
	
	/**
	 * SKUs of the owned purchases of one type ("inapp" or "subs")
	 */
	List<String> getOwnedSkus(String itemType)
	{
		List<String> skus = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values())
		{
			if (p.mItemType.equals(itemType))
				skus.add(p.getSku());
		}
		return skus;
	}
	
	void addSkuDetails(SkuDetails d)
	{
		mSkuMap.put(d.getSku(), d);
	}
	
	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
