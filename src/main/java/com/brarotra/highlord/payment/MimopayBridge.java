/*
 * Starts a purchase through the Mimopay SDK when Unity asks and reports the outcome back to Unity
 * as JSON. initSDK stores the Unity object and method that receive results. pay moves to the UI
 * thread, turns a currency index into a code and calls initMimopay, which builds the SDK instance
 * and starts the channel chosen by payType. The SDK's onReturn callback writes the shared static
 * result and calls sendReferSource to deliver it.
 */
package com.brarotra.highlord.payment;

import android.util.Log;

import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;
import com.mimopay.merchant.Merchant;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MimopayBridge implements Serializable {
	public static final int result_success = 1;
	public static final int result_cancel = 2;
	public static final int result_fail = 3;

	// Wallet Topup
	private static final int SMARTFREN = 1;
	private static final int SEVELIN = 2;

	// ATMs
	private static final int BCA = 3;
	private static final int BERSAMA = 4;

	// XL
	private static final int UPOINTHRN = 5;
	private static final int UPOINT = 6;
	private static final int XLAIRTIME = 7;
	private static final int XLHRN = 8;
	private static final int MPOINT = 9;
	private static final int DPOINT = 10;
	private static final int CELCOM = 11;

	// VN
	private static final int VNTELCO = 12;

	private static final long serialVersionUID = 10011L;
	private static final int Action_Request = 1;

	private static final String action = "act";
	private static final String error = "err";
	private static int result;

	private static Mimopay mMimopay = null;
	private static boolean mbGateway = true;

	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;

	private static final String merchantCode = "YOUR_MERCHANT_CODE";
	/**
	 * The index argument of pay selects from this table, and slot 0 is the fallback for any index
	 * outside it: 1 gives IDR, while 8 or -1 gives slot 0.
	 */
	private static final String[] Currency = new String[] {"UNKNOE", "IDR", "MYR", "VND", "USD", "SGD", "PHP", "THB"};
	
	private static void initMimopay(String productID, int payType,
			String priceOrderID, String itemName, String currency, String price) {
		String pkgName = null;
		String key = null;
		try
		{
			pkgName = Merchant.get(true, "QzVDpLPgypSLUMUex2gJaw==");
			key = Merchant.get(false, "Rx2kktFNqmFBAc+qLfqWmg==");
		} catch (Exception e)
		{
			jprintf("e: " + e.toString());
		}

		// If either value could not be obtained, no payment starts and nothing is sent to Unity.
		if (pkgName == null || key == null)
			return;
		
		mMimopay = new Mimopay(UnityPlayer.currentActivity, productID,
				merchantCode, itemName, priceOrderID, pkgName, key, currency,
				new MimopayInterface() {
					@Override
					public void onReturn(String strResult,
							ArrayList<String> errlist) {
						// Any result other than SUCCESS, including errors, is reported as
						// result_cancel.
						if (strResult.equals("SUCCESS"))
							result = result_success;
						else
							result = result_cancel;
						sendReferSource();
					}
				});

		mMimopay.enableLog(true);
		mMimopay.enableGateway(mbGateway);

		// payType values match the private constants above. An unknown value leaves the instance
		// built but starts no channel. Only the ATM and airtime channels take price. MPOINT,
		// DPOINT and CELCOM replace the currency with MYR, whatever index was passed.
		switch (payType) {
		case SMARTFREN:
			mMimopay.executeTopup("smartfren");
			break;
		case SEVELIN:
			mMimopay.executeTopup("sevelin");
			break;
		case BCA:
			mMimopay.executeATMs("atm_bca", price);
			break;
		case BERSAMA:
			mMimopay.executeATMs("atm_bersama", price);
			break;
		case UPOINTHRN:
			mMimopay.executeUPointHrn();
			break;
		case UPOINT:
			mMimopay.executeUPointAirtime(price);
			break;
		case XLAIRTIME:
			mMimopay.executeXLAirtime(price);
			break;
		case XLHRN:
			mMimopay.executeXLHrn();
			break;
		case MPOINT:
			mMimopay.setCurrency("MYR");
			mMimopay.executeMPointAirtime(price);
			break;
		case DPOINT:
			mMimopay.setCurrency("MYR");
			mMimopay.executeDPointAirtime(price);
			break;
		case CELCOM:
			mMimopay.setCurrency("MYR");
			mMimopay.executeCelcomAirtime(price);
			break;
		case VNTELCO:
			mMimopay.executeVnTelco();
			break;
		default:
			return;
		}
	}

	public static void initSDK(String notifyClass, String notifyMethod) {
		U3DNotifyClass = notifyClass;
		U3DNotifyMethod = notifyMethod;
	}

	private static void jprintf(String log) {
		Log.d("JimBas", log);
	}

	public static void pay(final String accountID, final int payType,
			final String priceOrderID, final String itemName, final int index,
			final String price)
	{
		// Setup is posted to the activity's UI thread and runs later, so pay returns before the
		// SDK instance exists.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				String currency = (index < 0 || index >= Currency.length) ? Currency[0] : Currency[index];
				initMimopay(accountID, payType, priceOrderID, itemName,
						currency, price);
			}
		});
	}

	public static void sendReferSource() {

		// Results are dropped until initSDK has named a receiver. A success sends
		// {"act":1,"err":1}.
		if (U3DNotifyClass != null) {
			JSONObject retObj = new JSONObject();
			try {
				retObj.put(action, Action_Request);
				retObj.put(error, result);

				UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod,
						retObj.toString());
			} catch (JSONException e) {
			}
		}
	}
}
