/*
 * Constants shared by the Unity bridges. They supply the action and result codes placed in each
 * JSON message sent to Unity, the JSON keys those messages use, and the request codes that the
 * activity-result handlers switch on.
 */
package com.brarotra;

public class CommonDefine 
{
	/**
	 * Action codes go under the key held in action, so Unity can tell which kind of event a
	 * message reports; both bridges send them.
	 */
	public static final int Action_init = 1;
	public static final int Action_login = 2;
	public static final int Action_logout = 3;
	public static final int Action_pay = 4;
	public static final int Action_product = 100;
	public static final int Action_Refer = 101;
	public static final int Action_GAID = 102;	
	public static final int Action_Permission = 103;	
	
	/**
	 * Result codes go under the key held in error; only ERROR_SUCCESS is positive, and both
	 * failure codes are negative.
	 */
	public static final int ERROR_SUCCESS = 1;
	public static final int ERROR_NOT_SUPPORT = -100;
	public static final int ERROR_UNKNOWN = -200;
	
	/**
	 * Request Codes used to route activity results.
	 */	
	public static final int PERMISSION_REQUEST = 1111;
	/**
	 * Matched in GooglePlusBridge.handleActivityResult, where an OK result leads to an
	 * Action_Permission message.
	 */
	public static final int PERMISSION_REQUEST_GAMES = 1122;
	
	/**
	 * Param Keys used to set message into
	 */
	public static final String action = "act";
	/**
	 * Key strings for message fields; extData usually carries a plain string, but for payments it
	 * carries nested JSON text.
	 */
	public static final String error = "err";	
	public static final String supportGP = "supportGP";
	public static final String extData = "ext";
	public static final String products = "products";
	public static final String productSKU = "sku";
	public static final String productPrice = "pri";
	public static final String payType = "pt";
	public static final String orderId = "orderid";
	public static final String receipt = "d_rep";
	public static final String signature = "d_sig";
	public static final String rank = "perf";
	public static final String appsflyerId = "appsflyerId";
	
	
	/**
	 * Both codes share one branch in GooglePlusBridge.handleActivityResult.
	 */
	public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
	public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;
	
	/**
	 * Checkout_request is given to the purchase flows; the two sign-in codes are matched in
	 * GooglePlusBridge.
	 */
	public static final int Checkout_request = 2222; 
	public static final int GooglePlusSignin = 2223; 
	public static final int GooglePlusSignin2 = 2224;	
	public static final int VKLogin_request = 30005;
}
