/*
 * Connects Unity to Google Play sign-in, leaderboards and achievements through
 * GoogleConnector.instance, posting most calls to the UI thread. Results reach Unity as JSON
 * through unity3dSendMessage, using a listener that initSDK stores separately from GoogleBridge's.
 * handleActivityResult routes results by request code: sign-in results continue the connection, an
 * OK games-permission result also sends Action_Permission, and a disconnect from the leaderboard
 * or achievement screens logs out and sends Action_logout. A successful login returns through the
 * stored callback as an Action_login message.
 */
package com.brarotra;

import android.app.Activity;
import android.content.Intent;

import com.brarotra.googleplatform.GoogleConnector;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusBridge 
{
	/**
	 * Kept apart from GoogleBridge's listener, so the two bridges can notify different Unity
	 * objects.
	 */
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	
	/**
	 * Installed by each login call; it reports only success, passing the Google user ID on to
	 * Unity.
	 */
	private static GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback()
	{
		@Override
		public void onLoginFinished(String googleUId)
		{
			notifyGoogleLoginResult(true, googleUId);
		}
	};
	
	/**
	 * Init the Google Plus service
	 */
	public static void initSDK(String u3DNotifyClassName, String u3DNotifyMethodName)
	{
		U3DNotifyClass = u3DNotifyClassName;
		U3DNotifyMethod = u3DNotifyMethodName;
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(CommonDefine.action, CommonDefine.Action_init);
			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
			// Only availability is reported; unlike GoogleBridge, no advertising ID lookup starts
			// here.
			jo.put(CommonDefine.supportGP, GoogleConnector.instance.isGooglePlayAvailable());
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) {}
	}
	
	/**
	 * Central method to handle back Result from Game services
	 */  
	public static void handleActivityResult(int requestCode, int responseCode, Intent data)
	{
		// Results with other request codes return without effect, so every activity result can be
		// passed here.
		switch(requestCode)
		{
			case CommonDefine.GooglePlusSignin:
			{
				// For the first sign-in code, an OK result starts the connection again; any other
				// response is ignored.
				if (responseCode == Activity.RESULT_OK)
				{
					GoogleConnector.instance.connectGoogle();
				}
				break;
			}
			case CommonDefine.GooglePlusSignin2:
			{
				if (responseCode == Activity.RESULT_OK)
				{
					// The second sign-in code hands its result to the connector only when it is
					// OK.
					GoogleConnector.instance.handleSignInResult(requestCode, responseCode, data);
				}
				break;
			}		
			case CommonDefine.PERMISSION_REQUEST_GAMES:
			{
				if (responseCode == Activity.RESULT_OK)
				{
					// Unity is told after the connector has been given the result.
					GoogleConnector.instance.handleSignInResult(requestCode, responseCode, data);
					JSONObject jo = new JSONObject();
	            	try 
	        		{
	        			jo.put(CommonDefine.action, CommonDefine.Action_Permission);
	        			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);		
	                	unity3dSendMessage(jo.toString());
	        		} 
	        		catch (JSONException e) {}
				}
				break;
			}
				
			case CommonDefine.GOOGLE_REQUEST_LEADERBOARDS:
			case CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS:
			{
				// Android results encoding for disconnect is 10001 :-/ 
				if (responseCode == 10001)
				{
					// Any other response code from these screens is ignored; a disconnect signs
					// out here and then tells Unity with an Action_logout message.
					GoogleConnector.instance.disconnectGoogle();
					JSONObject jo = new JSONObject();
	            	try 
	        		{
	        			jo.put(CommonDefine.action, CommonDefine.Action_logout);
	        			jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);		
	                	unity3dSendMessage(jo.toString());
	        		} 
	        		catch (JSONException e) {} 	
				}					
				break;
			}
			default:
				return;
		}
	}
	
	public static void checkGooglePlusGames()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Forwarded without any message to Unity from this class.
				GoogleConnector.instance.checkGooglePlusGames();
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
			public void run() 
			{
				// Unlike a disconnect from the games screens, neither quit nor logout sends an
				// Action_logout message.
				GoogleConnector.instance.disconnectGoogle();
			}
		});
	}
	
	/**
	 * Perform Google play login
	 */
	public static void login()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// The callback is set before connecting so that the sign-in result has somewhere
				// to go.
				GoogleConnector.instance.setLoginCallback(googleLoginCallback);
				GoogleConnector.instance.connectGoogle();
			}
		});
	}

	/**
	 * Perform Google play logout
	 */
	public static void logout()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				GoogleConnector.instance.disconnectGoogle();
			}
		});
	}
	
	public static void cleanDefaultAccount()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Forwarded on the UI thread, with no message to Unity.
				GoogleConnector.instance.cleanDefaultAccount();
			}
		});
	}	
	
	/**
	 * Show the Google leader board UI
	 */
	public static void showGoogleLeaderBoard()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				GoogleConnector.instance.showGoogleLeaderBoard();
			}
		});
	}
	
	/**
	 * Show the Google achievement UI
	 */
	public static void showGoogleAchievement()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				GoogleConnector.instance.showGoogleAchievementUI();
			}
		});
	}
	
	/**
	 * Unlock a Google achievement
	 */
	public static void unlockGoogleAchievement(final String achieveId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// The ID is passed through unchecked.
				GoogleConnector.instance.unlockGoogleAchievement(achieveId);
			}
		});		
	}		
	
	/**
	 * Send a Google leaderboard score
	 */
	public static void sendGoogleLeaderBoardScore(final String leaderBoardId, final int val)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// The ID and score are passed through unchecked.
				GoogleConnector.instance.sendGoogleLeaderBoardScore(leaderBoardId, val);
			}
		});	
	}		
	
	/**
	 * Success gives {"act":2,"err":1,"ext":googleId}; failure sends ERROR_UNKNOWN with no ext key.
	 */
	public static void notifyGoogleLoginResult(boolean success, String googleId)
	{
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(CommonDefine.action, CommonDefine.Action_login);
			jo.put(CommonDefine.error, success ? CommonDefine.ERROR_SUCCESS : CommonDefine.ERROR_UNKNOWN);
			if (success)
			{
				jo.put(CommonDefine.extData, googleId);
			}
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) {}
	}
	
	/**
	 * Sends the Unity broadcast command to the Unity object
	 */
	public static void unity3dSendMessage(String json)
	{
		// The class and method names are null until initSDK stores them.
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, json);
	}	
}
