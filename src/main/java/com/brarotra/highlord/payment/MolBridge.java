/*
 * Sends a payment request from Unity to the MOL payment SDK and returns the outcome to a Unity
 * object as JSON. It can also return the device locale on request. initSDK or changeUnityListener
 * stores the receiving object and method. pay posts to the UI thread and picks WalletPay for USD
 * or PinPay otherwise; each builds a MOLPayment and passes its result bundle to sendReferSource.
 * Payment results and getCountryCode send nothing while no receiver is registered.
 */
package com.brarotra.highlord.payment;

import android.os.Bundle;
import android.util.Log;

import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MolBridge implements Serializable
{
	public static final int result_success = 1;
	public static final int result_cancel = 2;
	public static final int result_fail = 3;
	public static final int Action_pay = 4;

	private static final long serialVersionUID = 10031L;
	private static final int Action_Request = 1;
	private static final int Action_GetCountryCode = 2;

	private static final String action = "act";
	private static final String error = "err";
	private static final String countryCode = "cc";
	private static final String countryLanguage = "cl";

	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;

	// update to yours
	private static final String Secret_Key = "YOUR_SECRET_KEY";
	private static final String Application_Code = "YOUR_APPLICATION_CODE";

	// PLEASE DO NOT CHANGE TEST MODE
	private static final boolean TestMode = false;

	public static enum Status {
		not_start, initializing, failed, success
	}

	public static Status status = Status.not_start;

	private static void PinPay(String transactionId, int amount,
			String description, String referenceId) {
		MOLPayment molPayment = new MOLPayment(UnityPlayer.currentActivity,
				Secret_Key, Application_Code);
		Bundle params = new Bundle();
		params.putString("referenceId", transactionId);
		params.putString("currencyCode", "");
		params.putString("description", description);
		params.putString("customerId", referenceId);
		try {
			molPayment.pay(UnityPlayer.currentActivity, params,
					new PaymentListener() {
						@Override
						public void onBack(int resultCode, Bundle data) {
							// Only the bundle's result string decides the outcome reported to
							// Unity.
							sendReferSource(data);
						}
					});
		} catch (Exception e) {
			// If the SDK throws while starting, a result bundle with a code other than A10000 is
			// built, so Unity receives result_fail.
			Bundle data = new Bundle();
			data.putString("result", "A10022");
			sendReferSource(data);
		}
	}

	private static void WalletPay(String transactionId, int amount,
			String description, String referenceId) {
		MOLPayment molPayment = new MOLPayment(UnityPlayer.currentActivity,
				Secret_Key, Application_Code);
		Bundle params = new Bundle();
		params.putString("referenceId", transactionId);
		// Unlike PinPay, this route sends the amount, widened to long, with the currency fixed to
		// USD.
		params.putLong("amount", amount);
		params.putString("currencyCode", "USD");
		params.putString("description", description);
		params.putString("customerId", referenceId);
		try {
			molPayment.pay(UnityPlayer.currentActivity, params,
					new PaymentListener() {
						@Override
						public void onBack(int resultCode, Bundle data) {
							sendReferSource(data);
						}
					});
		} catch (Exception e) {
			Bundle data = new Bundle();
			data.putString("result", "A10022");
			sendReferSource(data);
		}
	}

	public static void changeUnityListener(String notifyClass,
			String notifyMethod) {
		U3DNotifyClass = notifyClass;
		U3DNotifyMethod = notifyMethod;
	}

	public static void getCountryCode() {
		String strlanguage = Locale.getDefault().getLanguage();
		String strcountry = Locale.getDefault().getCountry();
		Log.d("getCountryCode", "S0");

		if (U3DNotifyClass != null) {
			JSONObject retObj = new JSONObject();
			Log.d("getCountryCode", "S1\uff1a" + U3DNotifyClass + "  "
					+ U3DNotifyMethod);
			try {
				// With a default locale of en_US the message is {"act":2,"cc":"US","cl":"en"}. The
				// S0 to S3 log lines trace how far this method got.
				retObj.put(action, Action_GetCountryCode);
				retObj.put(countryCode, strcountry);
				retObj.put(countryLanguage, strlanguage);
				Log.d("getCountryCode", "S2");
				UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod,
						retObj.toString());
				Log.d("getCountryCode", "S3");
			} catch (JSONException e) {
			}
		}

	}

	/**
	 * Registers the Unity receiver. Until this or changeUnityListener runs, payment results and
	 * country codes are dropped.
	 */
	public static void initSDK(String notifyClass, String notifyMethod) {
		MolBridge.changeUnityListener(notifyClass, notifyMethod);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public static void pay(final String transactionId, final int amount,
			final String currency, final String description,
			final String referenceId) {

		Log.d("mimopay", "enter mol pay orderid:" + transactionId
				+ " currency:" + currency + " amount:" + amount);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The comparison ignores case, so usd also selects the wallet route. The suffix
				// marks the route in the customer id: reference 42 becomes 42-molwallet or
				// 42-molpin.
				if (currency.equalsIgnoreCase("USD")) {
					MolBridge.WalletPay(transactionId, amount, description,
							referenceId + "-molwallet");
				} else {
					MolBridge.PinPay(transactionId, amount, description,
							referenceId + "-molpin");
				}

			}
		});

	}

	public static void sendReferSource(Bundle data) {
		if (U3DNotifyClass != null) {
			JSONObject retObj = new JSONObject();
			try {
				retObj.put(action, Action_Request);
				// A10000 is the only result code reported as result_success. Any other code, or a
				// missing one, becomes result_fail, and the message is sent with act 1.
				if ("A10000".equals(data.getString("result"))) {
					retObj.put(error, result_success);
				} else {
					retObj.put(error, result_fail);
				}

				UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod,
						retObj.toString());
			} catch (JSONException e) {
			}
		}
	}
}
