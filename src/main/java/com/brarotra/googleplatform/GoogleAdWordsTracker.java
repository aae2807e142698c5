/*
 * Forwards conversion and remarketing reports to the AdWords conversion-tracking library. Each
 * call is posted onto the current Unity activity's UI thread and reported with the application
 * context. Both entry points are static and keep no state, and the private constructor prevents
 * instances.
 */
package com.brarotra.googleplatform;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class GoogleAdWordsTracker 
{	
	private GoogleAdWordsTracker()
	{
		
	}
	
	/**
	 * repeat is an int flag: only the value 1 marks the conversion as repeatable, and any other
	 * value reports it as non-repeatable.
	 */
	public static void sendEventConversion(final String convId, final String eventlable, final String eventVal, final int repeat)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{				
				AdWordsConversionReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId, eventlable, eventVal, repeat == 1);
			}
		});
	}
	
	/**
	 * extData is a "key=value;key=value" list that becomes custom parameters; any string of length
	 * 0 or 1 sends the plain report instead.
	 */
	public static void sendRemarketConversion(final String convId, final String extData)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{	
				if (extData == null || extData.length() <= 1)
				{
					AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId);
					return;
				}
				
				String[] temp = extData.split(";");
				if (temp == null)
				{
					AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId);
					return;
				}
				
				Map<String, Object> customParameters = new HashMap<String, Object>();
				String[] gamedata;
				for (String str : temp)
				{
					// Pieces without "=" are dropped, parts after a second "=" are ignored, and a
					// repeated key keeps its last value, so "lvl=3;vip;lvl=5=x" yields {lvl: 5}.
					gamedata = str.split("=");
					if (gamedata.length > 1)
						customParameters.put(gamedata[0], gamedata[1]);
				}
				AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId, customParameters);
			}
		});
	}
}
