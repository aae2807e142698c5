// Stand-in for the Mimopay SDK's payment object (billing): only the members MimopayBridge calls.
// It charges nothing. Each execute logs its channel, currency and amount under the tag "Mimopay"
// and answers through onReturn unpaid ("UNPAID"), unless a test has called payNext, which makes
// the next execute alone answer "SUCCESS".
package com.mimopay;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class Mimopay
{
	private static boolean payNext;

	private final MimopayInterface listener;
	private String currency;

	public Mimopay(Activity activity, String productId, String merchantCode, String itemName, String orderId, String packageName, String key, String currency, MimopayInterface listener)
	{
		this.currency = currency;
		this.listener = listener;
	}

	/**
	 * For tests only: the next execute answers paid.
	 */
	public static void payNext()
	{
		payNext = true;
	}

	public void enableLog(boolean enable)
	{
	}

	public void enableGateway(boolean enable)
	{
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public void executeTopup(String channel)
	{
		execute("topup " + channel, null);
	}

	public void executeATMs(String channel, String amount)
	{
		execute(channel, amount);
	}

	public void executeUPointHrn()
	{
		execute("upointhrn", null);
	}

	public void executeUPointAirtime(String amount)
	{
		execute("upoint", amount);
	}

	public void executeXLAirtime(String amount)
	{
		execute("xlairtime", amount);
	}

	public void executeXLHrn()
	{
		execute("xlhrn", null);
	}

	public void executeMPointAirtime(String amount)
	{
		execute("mpoint", amount);
	}

	public void executeDPointAirtime(String amount)
	{
		execute("dpoint", amount);
	}

	public void executeCelcomAirtime(String amount)
	{
		execute("celcom", amount);
	}

	public void executeVnTelco()
	{
		execute("vntelco", null);
	}

	private void execute(String channel, String amount)
	{
		Log.i("Mimopay", channel + " " + currency + " " + amount);
		String result = payNext ? "SUCCESS" : "UNPAID";
		payNext = false;
		listener.onReturn(result, new ArrayList<String>());
	}
}
