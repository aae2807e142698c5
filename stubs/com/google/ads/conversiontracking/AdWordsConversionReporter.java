// Stand-in for Google's AdWords conversion tracking SDK, conversion reporter: only the member
// GoogleAdWordsTracker calls. It sends nothing; it logs each report under the tag "AdWords".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter
{
	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable)
	{
		Log.i("AdWords", "conversion " + conversionId + " " + label + " " + value + " repeatable=" + isRepeatable);
	}
}
