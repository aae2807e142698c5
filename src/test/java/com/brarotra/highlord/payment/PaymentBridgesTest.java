/*
 * Tests MimopayBridge and MolBridge against the Mimopay and MOLPayment classes. The calls they
 * make are read from the "Mimopay" and "MOL" logs and their replies to Unity from the "Unity" log,
 * through TrackingTest.logs, which first drains the UI thread.
 */
package com.brarotra.highlord.payment;

import static com.brarotra.TrackingTest.logs;
import static org.junit.Assert.assertEquals;

import com.brarotra.sl.UnityPlayerActivity;
import com.mimopay.Mimopay;
import com.mol.payment.MOLPayment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentBridgesTest
{
	@Before
	public void start()
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	@Test
	public void mimopayPaysThroughEachChannel()
	{
		MimopayBridge.initSDK("Shop", "onPay");
		// Only the next pay succeeds: the first reply has err 1 and the other three err 2.
		Mimopay.payNext();
		// Channels 9, 10, 11 and 3 log as mpoint, dpoint, celcom and atm_bca; currency 1 gives MYR
		// and 99 gives UNKNOE.
		MimopayBridge.pay("p", 9, "o1", "gem", 1, "10");
		MimopayBridge.pay("p", 10, "o2", "gem", 1, "20");
		MimopayBridge.pay("p", 11, "o3", "gem", 1, "30");
		MimopayBridge.pay("p", 3, "o4", "gem", 99, "40");
		assertEquals(List.of("mpoint MYR 10", "dpoint MYR 20", "celcom MYR 30", "atm_bca UNKNOE 40"), logs("Mimopay"));
		String paid = "Shop.onPay: {\"act\":1,\"err\":1}", unpaid = "Shop.onPay: {\"act\":1,\"err\":2}";
		assertEquals(List.of(paid, unpaid, unpaid, unpaid), logs("Unity"));
	}

	@Test
	public void molPaysByWalletOrPin()
	{
		MolBridge.initSDK("Shop", "onMol");
		MOLPayment.payNext();
		// usd goes to the wallet with amount and USD; idr goes to the PIN path with no amount and
		// an empty currency code.
		MolBridge.pay("t1", 500, "usd", "gem", "c1");
		MolBridge.pay("t2", 500, "idr", "gem", "c2");
		// The pays are posted, so they must run now; otherwise failNext would hit t1 instead of
		// t3.
		logs("MOL"); // runs the pays above before the next one is set to throw
		// t3 throws and is answered with err 3. t2, past the single payNext, also gets err 3.
		MOLPayment.failNext();
		MolBridge.pay("t3", 500, "idr", "gem", "c3");
		assertEquals(List.of("pay amount=500 currencyCode=USD customerId=c1-molwallet description=gem referenceId=t1",
			"pay currencyCode= customerId=c2-molpin description=gem referenceId=t2",
			"pay currencyCode= customerId=c3-molpin description=gem referenceId=t3"), logs("MOL"));
		// Answered with act 2, country US and language en.
		MolBridge.getCountryCode();
		String fail = "Shop.onMol: {\"act\":1,\"err\":3}";
		assertEquals(List.of("Shop.onMol: {\"act\":1,\"err\":1}", fail, fail, "Shop.onMol: {\"act\":2,\"cc\":\"US\",\"cl\":\"en\"}"), logs("Unity"));
	}
}
