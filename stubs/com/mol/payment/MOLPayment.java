// Stand-in for the MOL payment SDK's payment object (billing): only the members MolBridge calls.
// It charges nothing. pay logs the params it got, sorted by key, under the tag "MOL" and answers
// through onBack unpaid (a "result" of "UNPAID"), unless a test has called payNext (the next pay
// answers "A10000") or failNext (the next pay throws).
package com.mol.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class MOLPayment
{
	private static String next = "UNPAID";

	public MOLPayment(Context context, String secretKey, String applicationCode)
	{
	}

	/**
	 * For tests only: the next pay answers paid.
	 */
	public static void payNext()
	{
		next = "A10000";
	}

	/**
	 * For tests only: the next pay throws.
	 */
	public static void failNext()
	{
		next = null;
	}

	public void pay(Activity activity, Bundle params, PaymentListener listener)
	{
		StringBuilder sb = new StringBuilder("pay");
		for (String key : new TreeSet<String>(params.keySet()))
			sb.append(' ').append(key).append('=').append(params.get(key));
		Log.i("MOL", sb.toString());
		String result = next;
		next = "UNPAID";
		if (result == null)
			throw new IllegalStateException("payment failed");
		Bundle data = new Bundle();
		data.putString("result", result);
		listener.onBack(0, data);
	}
}
