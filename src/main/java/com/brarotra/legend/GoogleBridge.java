/*
 * Bridges a Unity game to Google sign-in, Play in-app billing and AppsFlyer tracking through
 * static methods, and reports outcomes back to Unity as JSON strings with keys for action, error
 * code and extra data. Billing runs as a chain: initProductList sets up the helper, SetupListener
 * queries the inventory, InventoryListener reports prices and queues owned purchases, and
 * consumeAll reports each queued purchase to Unity and consumes it. The helper, the
 * billingSupported flag and the purchases map are static state shared across these classes.
 * Messages go to the class and method stored by changeUnityListener, so initSDK or
 * changeUnityListener has to run before any reply can reach Unity.
 */
package com.brarotra.legend;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.googleplatform.ConnectState;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{
	/**
	 * Values written under the "act" key; 100 and 101 tag the product list and refer source
	 * messages, which Unity receives without a matching request, and InventoryListener writes 100
	 * as a literal.
	 */
	private static final int Action_init 			= 1;
	private static final int Action_login 			= 2;
	private static final int Action_logout			= 3;
	private static final int Action_pay 			= 4;
	private static final int Action_product 		= 100;
	private static final int Action_Refer 			= 101;
	
	/**
	 * Values written under the "err" key: 1 means success and the negative values mean failure.
	 */
	private static final int ERROR_SUCCESS			= 1;
	private static final int ERROR_NOT_SUPPORT		= -100;
	private static final int ERROR_UNKNOWN			= -200;

	/**
	 * InventoryListener repeats several of these key strings as literals, so the two files must
	 * change together.
	 */
	private static final String action 				= "act";
	private static final String error				= "err";
	private static final String extData				= "ext";
	private static final String productSKU			= "sku";
	private static final String productPrice		= "pri";
	private static final String productCurrency		= "cur";
	private static final String receipt				= "d_rep";
	private static final String signature			= "d_sig";
	
	/**
	 * Request codes given to launched activities and matched again in handleActivityResult.
	 */
	public static final int Checkout_request 		= 2222;
	public static final int GooglePlusSignin 		= 2223;

	/**
	 * Target passed to UnitySendMessage; both stay null until changeUnityListener runs.
	 */
	private static String U3DNotifyClass 			= null;
	private static String U3DNotifyMethod 			= null;
	/**
	 * Kept so that a source set before the Unity listener exists can still be sent once the
	 * listener is registered.
	 */
	private static String referSource 				= null;

	/**
	 * mHelper is replaced in initProductList and cleared in quit; billingSupported is written by
	 * SetupListener from the setup result.
	 */
	static IabHelper mHelper = null;
    static boolean billingSupported = false;
	
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
			= new IabHelper.OnConsumeFinishedListener(){
		// Only a successful consume removes the purchase, so a failed one stays queued and is
		// reported and consumed again on the next consumeAll.
		public void onConsumeFinished(Purchase purchase, IabResult result){
			if(result.isSuccess())
				removePurchase(purchase);
		}
	};

	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener(){
		
		// On success the purchase is queued and consumeAll sends the receipt to Unity; on failure
		// Unity gets ERROR_UNKNOWN with the helper's message.
		public void onIabPurchaseFinished(IabResult result, Purchase purchaseFinished) {
			if (result.isSuccess()) {
				addPurchase(purchaseFinished);
				consumeAll();
			} else {
				JSONObject reply = new JSONObject();
				try {	
					reply.put(action, Action_pay);
					reply.put(error, ERROR_UNKNOWN);
					reply.put(extData, result.getMessage());
					unity3dSendMessage(reply.toString());
				} catch (JSONException e) {}
			}
		}
	};

	/**
	 * Only success is reported here; a cancelled sign-in is reported from handleActivityResult.
	 */
	private static GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback(){
		@Override
		public void onLoginFinished(String rank) {
			notifyGoogleLoginResult(true, rank);
		}
	};

	/**
	 * Keyed by order ID, so a purchase seen in both the inventory and the purchase flow is stored
	 * once.
	 */
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	static void addPurchase(Purchase purchase)
	{
		if(purchase != null)
			purchases.put(purchase.getOrderId(), purchase);
	}

	public static void changeUnityListener(String androidClass, String androidMethod){
		U3DNotifyClass = androidClass;
		U3DNotifyMethod = androidMethod;
		sendReferSource();
	}

	/**
	 * Unity gets the success reply, with ext holding a nested JSON string of receipt and
	 * signature, before the consume even starts, so an unconsumed purchase is reported again on
	 * each later consumeAll.
	 */
	private static void consume(Purchase purchase){
		JSONObject reply = new JSONObject();
		try {
			reply.put(action, Action_pay);
			reply.put(error, ERROR_SUCCESS);
			JSONObject extender = new JSONObject();
			extender.put(receipt, purchase.getOriginalJson());
			extender.put(signature, purchase.getSignature());
			reply.put(extData, extender.toString());
			unity3dSendMessage(reply.toString());
		} catch (JSONException e) {}
		
		try
		{
			if(mHelper != null)
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	static void consumeAll()
	{
		if(purchases.isEmpty())
			return;
		// Copying to an array first keeps removals made by the consume callback from touching the
		// map while the loop walks it.
		Purchase array[] = new Purchase[purchases.size()];
		purchases.values().toArray(array);
		for(Purchase p : array)
			consume(p);
	}
	
	public static void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) 
		{
    	case Checkout_request:
    		// Checkout results that arrive while the helper is missing, not set up or unsupported
    		// are dropped, so the purchase listener never fires for them.
    		if(mHelper == null || !mHelper.isSetupDone() || !billingSupported)
    			break;
    		mHelper.handleActivityResult(requestCode, resultCode, data);
    		break;
		case GooglePlusSignin:
			// On RESULT_OK the connection is retried unless one is already in progress; any other
			// result is reported to Unity as a failed login.
			if (resultCode == Activity.RESULT_OK) 
			{
				ConnectState state = GoogleConnector.instance.getGoogleConnectState();
				if (state != ConnectState.connecting)
					GoogleConnector.instance.connectGoogle();
			} 
			else
				notifyGoogleLoginResult(false, null);			
			break;
		case 12345:
		case 12346:
			// Only result code 10001 disconnects and reports a logout success; other result codes
			// for these requests are ignored.
			if(resultCode == 10001)
			{
				GoogleConnector.instance.disconnectGoogle();
				JSONObject reply = new JSONObject();
				try {	
					reply.put(action, Action_logout);
					reply.put(error, ERROR_SUCCESS);
					unity3dSendMessage(reply.toString());
				} catch (JSONException e) {}
			}
		default:
			break;
    	}
    }
	
	public static void initProductList(final String productList)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run()
			{
				// The helper is rebuilt when missing, when billing was already set up, or while an
				// async call is running; an idle helper whose earlier setup failed is reused and
				// set up again.
				if(mHelper == null || billingSupported || mHelper.asyncInProgress())
				{
					if (mHelper != null)
						mHelper.dispose();
					mHelper = new IabHelper(UnityPlayer.currentActivity);
				}
				// This Runnable is handed to SetupListener, which only stores it.
				IabHelper.OnIabSetupFinishedListener setupListener = new SetupListener(this, productList);
				mHelper.startSetup(setupListener);
			}
		});
	}
	
	public static void initSDK(String androidClass, String androidMethod)
	{
		// Registering the listener first also sends any refer source stored earlier, before the
		// init reply.
		changeUnityListener(androidClass, androidMethod);
		JSONObject reply = new JSONObject();
		try {
			reply.put(action, Action_init);
			reply.put(error, ERROR_SUCCESS);
			reply.put(extData, GoogleConnector.instance.isGooglePlayAvailable());
			unity3dSendMessage(reply.toString());
		} catch (JSONException e) {}
	}
	
	public static void login()
	{
		// The callback is set before connecting so that the connector's result reaches
		// notifyGoogleLoginResult.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				GoogleConnector.instance.setLoginCallback(googleLoginCallback);
				GoogleConnector.instance.connectGoogle();
			}});
	}

	public static void logout()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				GoogleConnector.instance.disconnectGoogle();
			}});
	}
	
	private static void notifyGoogleLoginResult(boolean isSuccess,
			String extra) {
		JSONObject reply = new JSONObject();
		try {
			reply.put(action, Action_login);
			reply.put(error, isSuccess ? ERROR_SUCCESS : ERROR_UNKNOWN);
			// ext is written only on success; a failure reply carries just the action and error
			// code.
			if (isSuccess)
				reply.put(extData, extra);
			unity3dSendMessage(reply.toString());
		} catch (JSONException e) {
		}
	}

	public static void pay(final String orderId, final String packId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run()
			{				
				// Queued purchases are reported and consumed before any new purchase is started.
				consumeAll();

				// Billing that was never set up, or whose setup failed, answers ERROR_NOT_SUPPORT;
				// a helper that is present but busy or not set up answers ERROR_UNKNOWN.
				if(!billingSupported)
				{
					JSONObject reply = new JSONObject();
					try {	
						reply.put(action, Action_pay);
						reply.put(error, ERROR_NOT_SUPPORT);
						unity3dSendMessage(reply.toString());
					} catch (JSONException e) {}
				}
				else if(mHelper == null || !mHelper.isSetupDone() || mHelper.asyncInProgress())
				{
					JSONObject reply = new JSONObject();
					try {	
						reply.put(action, Action_pay);
						reply.put(error, ERROR_UNKNOWN);
						unity3dSendMessage(reply.toString());
					} catch (JSONException e) {}
				}
				else
				{
					try
					{
						// orderId is passed as the helper's last argument and packId as the
						// product to buy; any exception from the launch becomes an ERROR_UNKNOWN
						// reply.
						mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, packId, 
								Checkout_request, mPurchaseFinishedListener, orderId);
					}
					catch(Exception e){
						JSONObject reply = new JSONObject();
						try {	
							reply.put(action, Action_pay);
							reply.put(error, ERROR_UNKNOWN);
							unity3dSendMessage(reply.toString());
						} catch (JSONException inner) {}
					}
				}
			}
		});
	}
	
	public static void quit()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			try
			{
				if (mHelper != null) 
				{
					mHelper.dispose();
					mHelper = null;
				}
			}
			catch (Exception e) {}

			// After quit, pay answers ERROR_NOT_SUPPORT until initProductList succeeds again, and
			// purchases not yet consumed are forgotten until the next inventory query finds them.
			billingSupported = false;
            purchases.clear();
            GoogleConnector.instance.disconnectGoogle();
		}});
	}

	private static void removePurchase(Purchase purchase)
	{
		if(purchase != null)
			purchases.remove(purchase.getOrderId());
	}
	
	public static void sendGoogleDOJOLevel(final int level)
	{
		// Each of these level calls forwards the value unchanged on the UI thread and sends
		// nothing back to Unity.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			GoogleConnector.instance.hitDOJORankLevel(level);
		}});
	}

	public static void sendGooglePlayerLevel(final int level)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			GoogleConnector.instance.sendPlayerLevelToGoogleServer(level);
		}});
	}

	public static void sendGoogleTowerLevel(final int level)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			GoogleConnector.instance.hitTowerLevel(level);
		}});
	}
	
	private static void sendReferSource()
	{
		// Does nothing until both a source and a Unity listener exist; whichever of the two
		// arrives second triggers the send, and each later changeUnityListener call sends it
		// again.
		if(referSource == null || U3DNotifyClass == null)
			return;

		JSONObject reply = new JSONObject();
		try {
			reply.put(action, Action_Refer);
			reply.put(error, ERROR_SUCCESS);
			reply.put(extData, referSource);
			unity3dSendMessage(reply.toString());
		} catch (JSONException e) {}
	}
	
	public static void sendTrackingWithEvent(final String eventName, final String eventValue)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			// Exceptions from AppsFlyer are swallowed, so Unity gets no report of a failed
			// tracking call.
			try {
				AppsFlyerLib.sendTrackingWithEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValue);
			} catch (Exception e) {}
		} });
	}

	public static void setCurrencyCode(final String currency)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			try {
				AppsFlyerLib.setCurrencyCode(currency);
			} catch (Exception e) {}
		}});
	}

	public static void setReferSource(String source)
	{
		referSource = source;
		sendReferSource();
	}

	public static void showGoogleAchievement()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			GoogleConnector.instance.showGoogleAchievementUI();
		}});
	}

	public static void showGoogleLeaderBoard()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			GoogleConnector.instance.showGoogleLeaderBoard();
		}});
	}
	
	static void unity3dSendMessage(String message)
	{
		// Uses whatever names are stored; before changeUnityListener runs they are both null.
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, message);	
	}
	
	public static void unlockGoogleAchievement(final String achievementId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ public void run(){
			GoogleConnector.instance.unlockGoogleAchievement(achievementId);
		}});
	}
}
