/*
 * Drives GoogleBridge's billing the way Unity does and checks the messages Unity receives, read
 * from the "Unity" log tag. Each test starts the game's activity, sends Unity's messages to
 * "Obj.M" and adds one in-app and one subscription product to the store service. bindStore makes
 * that service resolvable and bindable under the Play Store's billing action, so
 * IabHelper.startSetup can connect. Inventory queries and consumes call the store on threads of
 * their own and answer through the main looper, so await idles that looper until a condition
 * holds. unity takes one message and clears the log, so each later lookup sees only newer
 * messages.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.BillingService;
import com.brarotra.sl.UnityPlayerActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Billing as Unity calls it, with the Play Store stand-in bound as the device's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeBillingTest
{
	private Activity act;
	private BillingService store;

	@Before
	public void setUp()
	{
		act = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Calling tearDown first quits the bridge and drains the looper, whatever state an earlier
		// test left in GoogleBridge's static fields.
		tearDown();
		GoogleBridge.changeUnityListener("Obj", "M");
		store = new BillingService(act);
		store.addProduct("inapp", "gem1", "$0.99");
		store.addProduct("subs", "com.brarotra.superking.packx1", "$4.99");
	}

	@After
	public void tearDown()
	{
		GoogleBridge.quit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void bindStore()
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName cn = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// bindService for the billing intent then connects to store, whose binder IabHelper wraps
		// as IInAppBillingService.
		shadowOf(act.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, cn, store);
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		// startSetup first asks queryIntentServices for this action; with no match it reports
		// billing unavailable at once, as payWithoutBillingServiceIsNotSupported relies on.
		pm.addServiceIfNotPresent(cn);
		pm.addIntentFilterForService(cn, new IntentFilter(bind.getAction()));
	}

	/** Runs the UI thread until done holds (the store is called on a thread of its own), 10 s at most */
	private static void await(BooleanSupplier done) throws Exception
	{
		// 1000 rounds of a 10 ms sleep give the 10 s limit.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The first message to Unity that starts with start; earlier messages are then forgotten */
	private static String unity(String start) throws Exception
	{
		String[] got = new String[1];
		await(() ->
		{
			for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity"))
			{
				// The null check keeps the first match; the "Obj.M: " prefix comes from
				// changeUnityListener("Obj", "M") and is cut off.
				if (got[0] == null && i.msg.startsWith("Obj.M: " + start))
					got[0] = i.msg.substring("Obj.M: ".length());
			}
			return got[0] != null;
		});
		// Clearing lets a second lookup with the same start wait for a new message.
		ShadowLog.clear();
		return got[0];
	}

	private void billingReady() throws Exception
	{
		bindStore();
		GoogleBridge.initProductList("gem1");
		// Billing counts as ready once the act 100 message with the product list has reached
		// Unity.
		unity("{\"act\":100");
	}

	/** Pays in-app and gives the store's purchase screen that opened */
	private Intent pay(String orderId, String sku)
	{
		GoogleBridge.pay(orderId, sku, 0);
		// The purchase flow opens the store's screen for result; returning its intent lets the
		// test answer it.
		return shadowOf(act).getNextStartedActivityForResult().intent;
	}

	@Test
	public void productsCarryStorePricesOfKnownSkus() throws Exception
	{
		bindStore();
		GoogleBridge.initProductList("gem1,gem2,com.brarotra.superking.packx1");
		// gem2 is unknown to the store and is left out; the subscription is listed with the price
		// addProduct gave it.
		assertEquals("{\"act\":100,\"err\":1,\"products\":[{\"sku\":\"gem1\",\"pri\":\"$0.99\"},"
			+ "{\"sku\":\"com.brarotra.superking.packx1\",\"pri\":\"$4.99\"}]}", unity("{\"act\":100"));
	}

	@Test
	public void paidPurchaseReachesUnityWithReceipt() throws Exception
	{
		billingReady();
		Intent screen = pay("order7", "gem1");
		Intent paid = store.answerPurchaseScreen(screen);
		// The result goes through UnityPlayerActivity.onActivityResult to GoogleBridge and on to
		// IabHelper.handleActivityResult.
		shadowOf(act).receiveResult(screen, Activity.RESULT_OK, paid);
		JSONObject msg = new JSONObject(unity("{\"act\":4"));
		assertEquals(1, msg.getInt("err"));
		assertEquals("google", msg.getString("pt"));
		assertEquals("order7", msg.getString("orderid"));
		JSONObject ext = new JSONObject(msg.getString("ext"));
		// Receipt fields must equal the store's exact strings, since the signature covers the
		// original text.
		assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), ext.getString("d_rep"));
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), ext.getString("d_sig"));
	}

	@Test
	public void failedPaysGiveStoreMessage() throws Exception
	{
		billingReady();
		shadowOf(act).receiveResult(pay("order8", "gem1"), Activity.RESULT_CANCELED, null);
		JSONObject msg = new JSONObject(unity("{\"act\":4"));
		// The user's cancel and the store's refusal below both reach Unity with err -200.
		assertEquals(-200, msg.getInt("err"));
		assertTrue(msg.getString("ext"), msg.getString("ext").contains("cancelled by the user"));
		// The cancel ended the flow, so the next pay reaches the store, which does not sell gem2
		GoogleBridge.pay("order9", "gem2", 0);
		assertTrue(unity("{\"act\":4,\"err\":-200").contains("Item unavailable"));
	}

	@Test
	public void payWithoutBillingServiceIsNotSupported() throws Exception
	{
		GoogleBridge.initProductList("gem1");
		shadowOf(Looper.getMainLooper()).idle();
		GoogleBridge.pay("order1", "gem1", 0);
		assertEquals("{\"act\":4,\"err\":-100}", unity("{\"act\":4"));
	}

	@Test
	public void consumeProductConsumesAtStoreOnce() throws Exception
	{
		billingReady();
		Intent screen = pay("order7", "gem1");
		shadowOf(act).receiveResult(screen, Activity.RESULT_OK, store.answerPurchaseScreen(screen));
		unity("{\"act\":4");
		GoogleBridge.consumeProduct("gem1");
		// True right after the call shows the consume is still running on its own thread; await
		// then waits for the UI-thread post that clears it.
		assertTrue(GoogleBridge.mHelper.asyncInProgress());
		await(() -> !GoogleBridge.mHelper.asyncInProgress());
		// An empty in-app purchase list shows the consume reached the store.
		assertTrue(store.getPurchases(3, act.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// Consumed purchases leave the pending list, so nothing is left to consume
		GoogleBridge.consumeProduct("gem1");
		assertFalse(GoogleBridge.mHelper.asyncInProgress());
	}

	@Test
	public void promoBroadcastResendsPurchaseStoreHolds() throws Exception
	{
		billingReady();
		// The purchase is recorded at the store without the game; the broadcast reaches
		// GooglePromoCodeReceiver, which queries inventory again and resends it to Unity.
		Intent redeemed = store.recordPurchase(act.getPackageName(), "inapp", "gem1", "");
		act.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		JSONObject ext = new JSONObject(new JSONObject(unity("{\"act\":4,\"err\":1")).getString("ext"));
		assertEquals(redeemed.getStringExtra("INAPP_PURCHASE_DATA"), ext.getString("d_rep"));
	}
}
