// Stand-in for Google's AdWords conversion tracking SDK, remarketing reporter: only the members
// GoogleAdWordsTracker calls. It sends nothing; it logs each report, with its custom parameters
// when given, under the tag "AdWords".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AdWordsRemarketingReporter
{
	public static void reportWithConversionId(Context context, String conversionId)
	{
		Log.i("AdWords", "remarketing " + conversionId);
	}

	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters)
	{
		// Sorted, so the logged parameters read the same on every run.
		Log.i("AdWords", "remarketing " + conversionId + " " + new TreeMap<String, Object>(customParameters));
	}
}
