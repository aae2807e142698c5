package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarotra.device.DeviceUtils;
import com.brarotra.highlord.payment.MolBridge;
import com.brarotra.sl.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part once: starts the game's activity, calls the bridges as a game's scripts
 * would, and prints every message Unity receives and what the calls return.
 * Run with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void playUnitysPart() throws InterruptedException
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		GoogleBridge.initSDK("GameManager", "OnGoogle");
		GooglePlusBridge.initSDK("GameManager", "OnGooglePlus");
		MolBridge.initSDK("GameManager", "OnMol");
		MolBridge.getCountryCode();
		System.out.println("DeviceUtils.GetCountry() returned \"" + DeviceUtils.GetCountry() + "\"");
		System.out.println("GoogleBridge.GetDeepLinkPath() returned \"" + GoogleBridge.GetDeepLinkPath() + "\"");

		// The advertising id is looked up in the background and arrives on the UI thread.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").size() < 4; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("Unity received " + item.msg);
	}
}
