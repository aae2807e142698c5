/*
 * Connects Unity scripts to Google Play billing, the install referral, the advertising ID and
 * AppsFlyer event tracking. Every result goes back to Unity as a JSON string through
 * unity3dSendMessage, addressed to the class and method stored by initSDK or changeUnityListener.
 * Billing runs in a fixed order: initProductList builds and sets up the IabHelper, and success
 * sets billingSupported and calls syncProductPrice, which queries the inventory, reports prices
 * and loads owned purchases into the purchases map. A purchase stays in that map until a consume
 * succeeds, and consumeAll sends each stored receipt to Unity again for server verification. Many
 * entry points post their work to the UI thread of UnityPlayer.currentActivity.
 */
package com.brarotra;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.googleplatform.GooglePromoCodeReceiver;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Inventory;
import com.brarotra.payments.checkout3v.Purchase;
import com.brarotra.payments.checkout3v.SkuDetails;
import com.brarotra.sl.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge 
{
	/**
	 * Not assigned in this class; whatever it holds when sendReferSource runs goes into the
	 * referral message, and org.json drops the key when the value is null.
	 */
	public static String appsflyerId = null;	
	/**
	 * Stored so the referral can be sent once both it and the Unity listener are known, whichever
	 * arrives first.
	 */
	private static String referSource = null;
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	/**
	 * True only after IabHelper setup succeeded; it gates pay, syncProductPrice and
	 * handleActivityResult, makes initProductList do nothing, and quit resets it.
	 */
	static boolean billingSupported;
	static IabHelper mHelper;
	/**
	 * Registered once by syncProductPrice and released by quit.
	 */
	private static GooglePromoCodeReceiver promoReceiver;
	/**
	 * A successful consume drops the purchase from the map so consumeAll stops re-sending it;
	 * after a failed consume it stays and is sent again later.
	 */
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			if (result.isSuccess())
			{
				removePurchase(purchase);
			}
		}
	};
	/**
	 * On success the new purchase is stored and every pending receipt, this one included, goes to
	 * Unity; on failure Unity gets ERROR_UNKNOWN with the result message in ext.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isSuccess())
			{
				addPurchase(purchase);
				consumeAll();
			}
			else
			{
				JSONObject jo = new JSONObject();
				try 
				{
					jo.put(CommonDefine.action, CommonDefine.Action_pay);
					jo.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
					jo.put(CommonDefine.extData, result.getMessage());
					unity3dSendMessage(jo.toString());
				} 
				catch (JSONException e1) {}
			}
		}
	};
	/**
	 * Pending purchases keyed by SKU, so a second purchase of the same SKU replaces the first.
	 */
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	/**
	 * Init the Google play service
	 */
	public static void initSDK(String u3DNotifyClassName, String u3DNotifyMethodName)
	{
		// The listener is set first so that the init message and any stored referral reach Unity.
		changeUnityListener(u3DNotifyClassName, u3DNotifyMethodName);
		
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(CommonDefine.action, CommonDefine.Action_init);
			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
			boolean enableGP = GoogleConnector.instance.isGooglePlayAvailable();
			jo.put(CommonDefine.supportGP, enableGP);
			if (enableGP)
			{			
				// The ID arrives later as a separate Action_GAID message, and only when Play
				// services are available.
				getGoogleAdID();
			}
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) {}
	}
	
	/**
	 * Set the Unity3D listener
	 */
	public static void changeUnityListener(String u3DNotifyClassName, String u3DNotifyMethodName)
	{
		U3DNotifyClass = u3DNotifyClassName;
		U3DNotifyMethod = u3DNotifyMethodName;
		// Replays a referral that setReferSource stored before any listener existed.
		sendReferSource();
	}
	
	/**
	 * Store the install referral source and forward it to Unity.
	 */
	public static void setReferSource(String source)
	{
		referSource = source;
		sendReferSource();
	}
	
	private static void sendReferSource()
	{
		// Until both halves are set nothing is sent; whichever setter supplies the missing half
		// sends it.
		if (referSource == null || U3DNotifyClass == null)
			return;
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(CommonDefine.action, CommonDefine.Action_Refer);
			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
			jo.put(CommonDefine.extData, referSource);
			jo.put(CommonDefine.appsflyerId, GoogleBridge.appsflyerId);
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) {}
	}
	
	/**
	 * Query the product list from Google play store
	 */
	public static void queryInventory(final boolean querySkuDetails, final List<String> moreSkus, final List<String> moreSubsSkus)
	{
		// Does nothing before initProductList has created the helper.
		if (mHelper == null)
			return;
		mHelper.queryInventoryAsync(querySkuDetails, moreSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener() 
		{	
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
			{
				// On failure or a null inventory, Unity gets no product message and no purchases
				// are synced.
				if (result.isFailure())
				{
					return;
				}
				if (inventory == null)
				{
					return;
				}
				// In-app SKUs are listed first, then subscriptions; SKUs the store returns no
				// details for are skipped, and a null list throws inside the try, so the entries
				// gathered so far are still sent.
				JSONArray jarr = new JSONArray();
				try 
				{
					for (String sku : moreSkus)
					{
						SkuDetails product = inventory.getSkuDetails(sku);
						if (product == null)
							continue;
						JSONObject jo = new JSONObject();
						jo.put(CommonDefine.productSKU, product.getSku());
						jo.put(CommonDefine.productPrice, product.getPrice());	
						jarr.put(jo);
					}
					for (String sku : moreSubsSkus)
					{
						SkuDetails product = inventory.getSkuDetails(sku);
						if (product == null)
							continue;
						JSONObject jo = new JSONObject();
						jo.put(CommonDefine.productSKU, product.getSku());
						jo.put(CommonDefine.productPrice, product.getPrice());	
						jarr.put(jo);
					}
				}
				catch(Exception e)
				{}
				// No product message is sent when no SKU had details.
				if (jarr.length() > 0)
				{
					JSONObject jo = new JSONObject();
					try 
					{
						jo.put(CommonDefine.action, CommonDefine.Action_product);
						jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);	
						jo.put(CommonDefine.products, jarr);
						unity3dSendMessage(jo.toString());
					} 
					catch (JSONException e) {}
				}
				
				// Sync purchases
				List<Purchase> purchases = inventory.getAllPurchases();
				// Purchases the store still reports as owned are stored and their receipts sent
				// again, so one never consumed in an earlier session reaches Unity once more.
				for (Purchase purchase : purchases)
				{
					addPurchase(purchase);
				}	
				consumeAll();
			}
		});
	}
	
	/**
	 * Query product prices once billing is available
	 */
	static void syncProductPrice(final String productlist)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The call is dropped, not queued, before setup succeeds or while another helper
				// operation is running.
				if (!billingSupported || mHelper == null || mHelper.asyncInProgress())
					return;
				
				// The receiver is registered only on the first run and kept until quit.
				if (promoReceiver == null)
				{
					IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");   
					promoReceiver = new GooglePromoCodeReceiver();
					UnityPlayer.currentActivity.registerReceiver(promoReceiver, promoFilter);
				}
				
				final List<String> moreSkus = new LinkedList<String>();
				final List<String> moreSubsSkus = new LinkedList<String>();
				if (productlist != null)
				{
					// The list is comma separated. For example,
					// "gem1,gem2,com.brarotra.superking.packx1" gives two in-app SKUs and one
					// subscription.
					String[] temp = productlist.split(",");
					if (temp != null)
					{
						// Items are not trimmed: "gem1, gem2" yields " gem2" with its leading
						// space.
						for (String t : temp)
						{
							// Products of the pack series are subscriptions
							if (t.indexOf("com.brarotra.superking.packx") != -1)
							{
								moreSubsSkus.add(t);
							}
							else
							{
								moreSkus.add(t);
							}
						}
					}
				}

				// Passing true asks for SKU details, which is where the prices come from.
				queryInventory(true, moreSkus, moreSubsSkus);
			}
		});
	}
	
	/**
	 * Init the product list
	 */
	public static void initProductList(String productlist)
	{
		// The runnable carries the product list into run through its data field.
		GoogleBridge.CreateBillingRunable<String> billingRunable = new GoogleBridge.CreateBillingRunable<String>()
		{
			@Override
			public void run()
			{
				// Once setup has succeeded, later calls do nothing. Until then, each call disposes
				// the last IabHelper and builds a new one.
				if (billingSupported)
				{
					return;
				}
				
				if (mHelper != null)
					mHelper.dispose();
				mHelper = new IabHelper(UnityPlayer.currentActivity, data);
				// Debug logging follows the build type.
				mHelper.enableDebugLogging(BuildConfig.DEBUG, "Brarotra");
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					@Override
					public void onIabSetupFinished(IabResult result)
					{
						// The helper may already be null if quit ran before setup finished;
						// billingSupported then stays false.
						if (!result.isSuccess() || mHelper == null) 
						{
							billingSupported = false;
							return;
						}
						billingSupported = true;
						// Prices for the list given to initProductList are fetched straight after
						// setup succeeds.
						syncProductPrice(data);								
					}
				});			
			}
		};
		billingRunable.setParam(productlist);
		// Setup starts on the UI thread after this method returns.
		UnityPlayer.currentActivity.runOnUiThread(billingRunable);		
	}
	
	/**
	 * Pay for a product
	 */
	public static void pay(final String orderId, final String packId, final int subscription)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Pending receipts are re-sent before any check, even when billing is unsupported.
				consumeAll();
				if (!billingSupported)
				{
					JSONObject jo = new JSONObject();
					try 
					{
						jo.put(CommonDefine.action, CommonDefine.Action_pay);
						jo.put(CommonDefine.error, CommonDefine.ERROR_NOT_SUPPORT);		
						unity3dSendMessage(jo.toString());		
					} 
					catch (JSONException e) {}	
					return;
				}
				// ERROR_NOT_SUPPORT above means setup never succeeded; ERROR_UNKNOWN here means
				// the helper is missing, not ready, or busy.
				if (mHelper == null || !mHelper.isSetupDone() || mHelper.asyncInProgress())
				{
					JSONObject jo = new JSONObject();
					try 
					{
						jo.put(CommonDefine.action, CommonDefine.Action_pay);
						jo.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);		
						unity3dSendMessage(jo.toString());		
					} 
					catch (JSONException e) {}	
					return;
				}
				
				try
				{
					// Only the value 1 selects a subscription; any other value buys an in-app
					// product.
					if (subscription == 1)
					{
						// The outcome reaches mPurchaseFinishedListener once handleActivityResult
						// passes on the Checkout_request result.
						mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity, packId, CommonDefine.Checkout_request, mPurchaseFinishedListener, orderId);				
					}
					else
					{
						mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, packId, CommonDefine.Checkout_request, mPurchaseFinishedListener, orderId);
					}
				}
				catch (Exception e)
				{
					JSONObject jo = new JSONObject();
					try 
					{
						jo.put(CommonDefine.action, CommonDefine.Action_pay);
						jo.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);		
						unity3dSendMessage(jo.toString());		
					} 
					catch (JSONException e1) {}	
				}
			}
		});	
	}
	
	public static void consumeProduct(final String productId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// An unknown SKU or a missing helper does nothing, and an IllegalStateException
				// from consumeAsync is ignored, so the purchase stays stored and consumeAll sends
				// it again later.
				if (purchases.isEmpty())
					return;
				Purchase purchase = purchases.get(productId);
				if (purchase != null)
				{
					try
					{
						if (mHelper != null)
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
					catch (IllegalStateException e)
					{}
				}
			}
		});	
	}
	
	/**
	 * Close class property
	 */
	public static void quit()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					// Exceptions are swallowed, but billingSupported and the map are reset below
					// regardless, so a later initProductList starts setup again.
					if (promoReceiver != null)
					{
						UnityPlayer.currentActivity.unregisterReceiver(promoReceiver);
						promoReceiver = null;
					}
					if (mHelper != null)
					{
						mHelper.dispose();
						mHelper = null;
					}
				}
				catch (Exception e) {}
				billingSupported = false;
				purchases.clear();
			}
		});
	}
	
	public static void handleActivityResult(int requestCode, int responseCode, Intent data)
	{
		// Results are passed on only after setup has finished and billing is supported.
		if (mHelper == null || !mHelper.isSetupDone())
			return;
		if (billingSupported)
		{
			mHelper.handleActivityResult(requestCode, responseCode, data);
		}
	}
	
	/**
	 * Keep the purchase until it is consumed
	 */
	private static void addPurchase(Purchase purchase)
	{
		if (purchase == null)
			return;
		purchases.put(purchase.getSku(), purchase);
	}
	
	/**
	 * Forget a consumed purchase
	 */
	private static void removePurchase(Purchase purchase)
	{
		if (purchase == null)
			return;
		purchases.remove(purchase.getSku());
	}
	
	/**
	 * Send all pending purchases for verification
	 */
	private static void consumeAll()
	{
		if (purchases.isEmpty())
			return;
		// Verify all the purchases with server
		Purchase[] items = new Purchase[purchases.size()];
		purchases.values().toArray(items);
		for (Purchase item : items)
		{
			checkWithServer(item);
		}
	}
	
	/**
	 * Pass the receipt to Unity for the server check
	 */
	private static void checkWithServer(Purchase purchase)
	{
		// Resulting message:
		// {"act":4,"err":1,"pt":"google","orderid":payload,"ext":"{\"d_rep\":...,\"d_sig\":...}"};
		// ext is JSON text inside a string, so Unity has to parse it a second time.
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(CommonDefine.action, CommonDefine.Action_pay);
			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);		
			jo.put(CommonDefine.payType, "google");
			jo.put(CommonDefine.orderId, purchase.getDeveloperPayload());
			JSONObject obj = new JSONObject();
			obj.put(CommonDefine.receipt, purchase.getOriginalJson());
			obj.put(CommonDefine.signature, purchase.getSignature());
			jo.put(CommonDefine.extData, obj.toString());
			unity3dSendMessage(jo.toString());		
		} 
		catch (JSONException e) {}	
	}
	
	static void unity3dSendMessage(String json)
	{
		// Uses the names stored at call time; before initSDK or changeUnityListener has run they
		// are null.
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, json);
	}
	
	/**
	 * Get the google ID which is needed by the advertisement server
	 */
	private static void getGoogleAdID()
	{
	    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{   
				// getAdvertisingIdInfo must not run on the main thread, so it runs in
				// doInBackground and its result comes back on the UI thread in onPostExecute.
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() 
				{
					@Override
		            protected String doInBackground(Void... params) 
		            {
		                AdvertisingIdClient.Info idInfo = null;
		                try 
		                {
		                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
		                } 
		                catch (Exception e) {e.printStackTrace();}
		                String advertId = null;
		                if (idInfo != null)
		                {
		                    try 
		                    {
		                        advertId = idInfo.getId();
		                    } 
		                    catch (Exception e) {advertId = null; e.printStackTrace();}             
		                }
		                return advertId;
		            }
					
					@Override
		            protected void onPostExecute(String advertId) 
		            {
		                // Any failure above yields null, and then no message is sent.
		                if (advertId != null)
		                {
		                	JSONObject jo = new JSONObject();
		            		try 
		            		{
		            			jo.put(CommonDefine.action, CommonDefine.Action_GAID);
		            			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);		
		            			jo.put(CommonDefine.extData, advertId);
		            			GoogleBridge.unity3dSendMessage(jo.toString());	                                    	            		    		            		
		            		} 
		            		catch (JSONException e) {}
		                }
		            }
				};
				task.execute();
			}
		});
	}
	
	/**
	 * Old tracking, simple way
	 */
	public static void sendTrackingWithEvent(final String eventName, final String eventValue)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, Object> eventValues = new HashMap<String, Object>();
					// A single entry keyed by the event name, so ("level","5") tracks {level=5}.
					eventValues.put(eventName, eventValue);
					AppsFlyerLib.getInstance().trackEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValues);        	  
				}
				catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Old tracking, extend way
	 */
	public static void sendTrackingWithEventExt(final String eventName, final String messages)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					Map<String, Object> eventValues = new HashMap<String, Object>();
					if (messages != null)
					{
						// Items are read as key/value pairs: "k1,v1,k2,v2" gives {k1=v1, k2=v2};
						// with an odd count such as "a,1,b", reading the missing value throws, the
						// catch swallows it, and no event is tracked.
						String[] message = messages.split(",");
						if (message != null)
						{
							for (int i=0; i<message.length; i+=2)
							{
								eventValues.put(message[i], message[i + 1]);
							}
						}
					}
					AppsFlyerLib.getInstance().trackEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValues);        	  
				}
				catch (Exception e) {}
			}
		});
	}
	
	
	/**
	 * Set your own unique ID and is consistent and unchanged throughout the lifetime of the app.
	 */
	public static void setCustomUserId(final String uid)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					AppsFlyerLib.getInstance().setCustomerUserId(uid);
				}
				catch (Exception e) {}
			}
		});
	}
		
	/**
	 * Abstract class to perform product initialization
	 */
	private abstract static class CreateBillingRunable<T> implements Runnable
	{
		/**
		 * Set by setParam before the runnable is posted and read inside run.
		 */
		T data;
		
		void setParam(T data)
		{
			this.data = data;
		}
	}
	
	/**
	 * @return Deep link path
	 */
	public static String GetDeepLinkPath()
	{
		// Returns an empty string rather than null when no deep link path is stored.
		return (UnityPlayerActivity.deepPath != null) ? UnityPlayerActivity.deepPath : "";
	}			
}
