// Stand-in for the Unity engine's player: the game's current activity, and the message channel
// from Java to the game's scripts. Each message is logged under the tag "Unity" as
// "object.method: message", which is where the example and the tests read what Unity receives.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
