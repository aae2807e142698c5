// Stand-in for the AppsFlyer SDK's tracking entry point (ad attribution): only the members
// GoogleBridge calls. It sends nothing anywhere; it logs each event with its values, and the
// customer user id, under the tag "AppsFlyer".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib
{
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance()
	{
		return instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
	{
		// Sorted, so the logged values read the same on every run.
		Log.i("AppsFlyer", "event " + eventName + " " + new TreeMap<String, Object>(eventValues));
	}

	public void setCustomerUserId(String id)
	{
		Log.i("AppsFlyer", "user " + id);
	}
}
