// Stand-in for the Play Store's in-app billing service: see the class comment.
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (version 3), the service that a device
 * binds for com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: its catalogue
 * and its purchases stay empty until its host calls addProduct, or recordPurchase or
 * answerPurchaseScreen. getBuyIntent gives a PendingIntent that opens the store's purchase screen;
 * nothing on this host answers that screen but answerPurchaseScreen. Purchases are signed with
 * SHA1withRSA by a key made for this store; a consumed purchase leaves it.
 */
public class BillingService extends IInAppBillingService.Stub
{
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * The action of the store's purchase screen, whose extras name the package, sku, type and
	 * developerPayload of the purchase asked for
	 */
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private static KeyPair storeKey;

	private final Context context;
	/**
	 * type -> sku -> the product's details JSON
	 */
	private final Map<String, Map<String, String>> catalogue = new HashMap<String, Map<String, String>>();
	/**
	 * type -> purchase token -> {sku, purchase JSON, signature}
	 */
	private final Map<String, Map<String, String[]>> owned = new HashMap<String, Map<String, String[]>>();
	private int orders;

	public BillingService(Context context)
	{
		this.context = context;
	}

	public synchronized void addProduct(String type, String sku, String price)
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			o.put("type", type);
			o.put("price", price);
			o.put("title", sku);
			items(catalogue, type).put(sku, o.toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Records a paid purchase, as the purchase screen does once the user has paid
	 *
	 * @return the purchase screen's result data: RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
	 */
	public synchronized Intent recordPurchase(String packageName, String type, String sku, String developerPayload)
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("orderId", "GPA." + (++orders));
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", developerPayload);
			o.put("purchaseToken", UUID.randomUUID().toString());
			String json = o.toString();
			String signature = sign(json);
			items(owned, type).put(o.getString("purchaseToken"), new String[] {sku, json, signature});
			Intent data = new Intent();
			data.putExtra("RESPONSE_CODE", OK);
			data.putExtra("INAPP_PURCHASE_DATA", json);
			data.putExtra("INAPP_DATA_SIGNATURE", signature);
			return data;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user pays on the purchase screen that getBuyIntent's PendingIntent opened
	 */
	public Intent answerPurchaseScreen(Intent screen)
	{
		return recordPurchase(screen.getStringExtra("packageName"), screen.getStringExtra("type"),
			screen.getStringExtra("sku"), screen.getStringExtra("developerPayload"));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		boolean known = "inapp".equals(type) || "subs".equals(type);
		return (apiVersion >= 3 && known) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null)
		{
			answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus)
		{
			String d = items(catalogue, type).get(sku);
			if (d != null)
				details.add(d);
		}
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (!items(catalogue, type).containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		for (String[] p : items(owned, type).values())
		{
			if (p[0].equals(sku))
			{
				answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
				return answer;
			}
		}
		Intent screen = new Intent(PURCHASE_ACTION);
		screen.setPackage("com.android.vending");
		screen.putExtra("packageName", packageName);
		screen.putExtra("sku", sku);
		screen.putExtra("type", type);
		screen.putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * All owned purchases of the type in one page, so no continuation token
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] p : items(owned, type).values())
		{
			skus.add(p[0]);
			data.add(p[1]);
			signatures.add(p[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/**
	 * Only in-app items are consumed; a subscription's token is not owned as an item
	 */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (items(owned, "inapp").remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
	}

	private static <V> Map<String, V> items(Map<String, Map<String, V>> byType, String type)
	{
		Map<String, V> m = byType.get(type);
		if (m == null)
		{
			m = new LinkedHashMap<String, V>();
			byType.put(type, m);
		}
		return m;
	}

	private static synchronized String sign(String data) throws Exception
	{
		if (storeKey == null)
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			storeKey = gen.generateKeyPair();
		}
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(storeKey.getPrivate());
		s.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}
}
