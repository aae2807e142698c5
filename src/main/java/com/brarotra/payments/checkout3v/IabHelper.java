package com.brarotra.payments.checkout3v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing, version 3, through the Play Store's IInAppBillingService.
 * 
 * startSetup binds the store's service and must succeed before anything else. Only one
 * asynchronous operation (an inventory query, a purchase flow or a consume) runs at a time. Queries
 * and consumes call the store off the UI thread, and every listener is called on the UI thread.
 * After dispose no listener is called any more. Signatures are not checked here: the game's server
 * verifies each receipt.
 */
public class IabHelper 
{
	/**
	 * Response codes of the store
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * The helper's own error codes
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_BUSY = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_NOT_SET_UP = -1010;
	
	private static final String[] STORE_RESPONSES = {"OK", "User cancelled", "Service unavailable", 
		"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned", 
		"Item not owned"};
	
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	/**
	 * The store describes at most this many SKUs in one getSkuDetails call
	 */
	private static final int SKU_DETAILS_BATCH = 20;
	
	// Keys of the store's bundles and intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener
	{
		/**
		 * inventory is null when the query failed
		 */
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		/**
		 * purchase is null when the purchase failed
		 */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	private Context mContext;
	/**
	 * The caller's product list. Only logged: the SKUs to query are passed to queryInventoryAsync.
	 */
	private final String mProductList;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	
	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private boolean mSubscriptionsSupported = false;
	private boolean mAsyncInProgress = false;
	
	/**
	 * The purchase flow waiting for its result in handleActivityResult
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	
	public IabHelper(Context ctx, String productList)
	{
		mContext = ctx.getApplicationContext();
		mProductList = productList;
	}
	
	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}
	
	/**
	 * Binds the store's billing service and asks whether it supports version 3 for in-app items
	 * (required) and subscriptions (optional). The listener is called on the UI thread, at once
	 * when the device has no billing service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		if (mSetupDone || mDisposed)
			throw new IllegalStateException("IabHelper is already set up or disposed.");
		logDebug("Starting in-app billing setup for " + mProductList);
		
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(STORE_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
			return;
		}
		
		ServiceConnection conn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(checkBillingSupported());
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		if (mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = conn;
		}
		else
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound"));
		}
	}
	
	private IabResult checkBillingSupported()
	{
		if (mService == null)
			return new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service connected without an interface");
		try 
		{
			String packageName = mContext.getPackageName();
			int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Billing v3 is not supported for in-app items");
			// Without subscriptions, the in-app items still work
			response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
			mSubscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
			logDebug("Subscriptions supported: " + mSubscriptionsSupported);
		} 
		catch (RemoteException e) 
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
		}
		mSetupDone = true;
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful");
	}
	
	public boolean isSetupDone()
	{
		return mSetupDone;
	}
	
	public boolean asyncInProgress()
	{
		return mAsyncInProgress;
	}
	
	/**
	 * Unbinds the service. Later results are dropped.
	 */
	public void dispose()
	{
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}
	
	/**
	 * Off the UI thread, reads the owned purchases and, when querySkuDetails, the details of the
	 * owned SKUs and of the given ones, for in-app items and subscriptions. Null lists ask for no
	 * more SKUs. The listener gets a failed result and no inventory when any call fails or another
	 * operation is running.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
	{
		IabResult refused = refuseAsync("refresh inventory");
		if (refused != null)
		{
			listener.onQueryInventoryFinished(refused, null);
			return;
		}
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		final boolean subs = mSubscriptionsSupported;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Inventory inv = new Inventory();
				IabResult result;
				try 
				{
					int response = queryPurchases(service, packageName, inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(service, packageName, inv, ITEM_TYPE_INAPP, moreItemSkus);
					if (response == BILLING_RESPONSE_RESULT_OK && subs)
						response = queryPurchases(service, packageName, inv, ITEM_TYPE_SUBS);
					if (response == BILLING_RESPONSE_RESULT_OK && subs && querySkuDetails)
						response = querySkuDetails(service, packageName, inv, ITEM_TYPE_SUBS, moreSubsSkus);
					result = new IabResult(response, "Inventory refresh");
				} 
				catch (RemoteException e) 
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
				}
				catch (JSONException e) 
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory");
				}
				final IabResult done = result;
				final Inventory found = result.isSuccess() ? inv : null;
				postResult(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(done, found);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Every page of the owned purchases of one type, following the continuation token
	 */
	private static int queryPurchases(IInAppBillingService service, String packageName, Inventory inv, String itemType) throws RemoteException, JSONException
	{
		String continueToken = null;
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			if (data == null || signatures == null || data.size() != signatures.size())
				return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < data.size(); i++)
			{
				inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		}
		while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}
	
	/**
	 * The details of the owned SKUs of one type and of the given ones, in batches the store accepts
	 */
	private static int querySkuDetails(IInAppBillingService service, String packageName, Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException
	{
		ArrayList<String> skus = new ArrayList<String>(inv.getOwnedSkus(itemType));
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skus.contains(sku))
					skus.add(sku);
			}
		}
		for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH)
		{
			Bundle query = new Bundle();
			query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
			if (list == null)
				return IABHELPER_BAD_RESPONSE;
			for (String json : list)
			{
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}
	
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}
	
	/**
	 * Asks the store for the purchase screen of the SKU and opens it for result. The answer comes
	 * through handleActivityResult; a store error answers the listener at once. extraData comes
	 * back as the purchase's developer payload.
	 * 
	 * @throws IllegalStateException when setup is not done or another operation is running
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		IabResult refused = refuseAsync("launch purchase flow");
		if (refused != null)
			throw new IllegalStateException(refused.getMessage());
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported)
		{
			mAsyncInProgress = false;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available"), null);
			return;
		}
		IabResult failure;
		try 
		{
			logDebug("Buying " + sku + ", item type " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = (response == BILLING_RESPONSE_RESULT_OK) ? (PendingIntent)buyIntentBundle.getParcelable(BUY_INTENT) : null;
			if (pendingIntent != null)
			{
				mRequestCode = requestCode;
				mPurchasingItemType = itemType;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult((response == BILLING_RESPONSE_RESULT_OK) ? IABHELPER_BAD_RESPONSE : response, "Unable to buy " + sku);
		} 
		catch (SendIntentException e) 
		{
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent");
		}
		catch (RemoteException e) 
		{
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching the purchase flow");
		}
		mPurchaseListener = null;
		mAsyncInProgress = false;
		listener.onIabPurchaseFinished(failure, null);
	}
	
	/**
	 * Turns the store's answer to the purchase flow into a Purchase for the flow's listener, or a
	 * failed result: cancelled by the user, or the store's error.
	 * 
	 * @return false when the result is not for the running purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncInProgress = false;
		
		int response = (data != null) ? getResponseCode(data.getExtras()) : IABHELPER_BAD_RESPONSE;
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled by the user");
		}
		else if (resultCode != Activity.RESULT_OK)
		{
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode);
		}
		else if (response != BILLING_RESPONSE_RESULT_OK)
		{
			result = new IabResult(response, "Purchase failed");
		}
		else
		{
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			try 
			{
				if (purchaseData != null && signature != null)
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
			} 
			catch (JSONException e) {}
			result = (purchase != null) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful") 
				: new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing or unreadable");
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
	
	/**
	 * Consumes the purchase at the store off the UI thread, so it can be bought again. A
	 * consume refused because another operation is running answers the listener with a failure.
	 * 
	 * @throws IllegalStateException when setup is not done
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		if (!mSetupDone)
			throw new IllegalStateException("IabHelper is not set up, cannot consume");
		IabResult refused = refuseAsync("consume");
		if (refused != null)
		{
			listener.onConsumeFinished(purchase, refused);
			return;
		}
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result;
				try 
				{
					int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
					result = new IabResult(response, "Consuming " + purchase.getSku());
				} 
				catch (RemoteException e) 
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
				}
				final IabResult done = result;
				postResult(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, done);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Marks an asynchronous operation as running, or says why it cannot start
	 * 
	 * @return null when the operation may start
	 */
	private IabResult refuseAsync(String operation)
	{
		if (!mSetupDone || mService == null)
			return new IabResult(IABHELPER_NOT_SET_UP, "Cannot " + operation + ": billing is not set up");
		if (mAsyncInProgress)
			return new IabResult(IABHELPER_BUSY, "Cannot " + operation + ": another operation is in progress");
		mAsyncInProgress = true;
		return null;
	}
	
	/**
	 * Ends the running operation and calls its listener on the UI thread, unless disposed by then
	 */
	private void postResult(final Runnable callListener)
	{
		mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mAsyncInProgress = false;
				if (!mDisposed)
					callListener.run();
			}
		});
	}
	
	/**
	 * A missing RESPONSE_CODE means OK; the store sends it as an Integer (older versions as a Long)
	 */
	private static int getResponseCode(Bundle b)
	{
		if (b == null)
			return IABHELPER_BAD_RESPONSE;
		Object o = b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Number)
			return ((Number)o).intValue();
		return IABHELPER_BAD_RESPONSE;
	}
	
	/**
	 * What a response code means, for messages
	 */
	static String describe(int response)
	{
		if (response >= 0 && response < STORE_RESPONSES.length)
			return STORE_RESPONSES[response];
		switch (response)
		{
			case IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
			case IABHELPER_BAD_RESPONSE: return "Bad response";
			case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
			case IABHELPER_BUSY: return "Busy";
			case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
			case IABHELPER_NOT_SET_UP: return "Not set up";
			default: return "Unknown";
		}
	}
	
	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
