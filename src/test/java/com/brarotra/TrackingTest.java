/*
 * Checks how GoogleBridge and GoogleAdWordsTracker hand tracking data on, by reading the lines
 * logged under the "AppsFlyer" and "AdWords" tags after draining the UI thread. PaymentBridgesTest
 * imports the logs helper.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarotra.googleplatform.GoogleAdWordsTracker;
import com.brarotra.sl.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	@Before
	public void start()
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	// Runs what the bridges posted to the UI thread, then gives the messages logged under tag.
	public static List<String> logs(String tag)
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> msgs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			msgs.add(item.msg);
		return msgs;
	}

	@Test
	public void trackingReachesAppsFlyer()
	{
		// A plain event becomes a one-entry map of its name to its value.
		GoogleBridge.sendTrackingWithEvent("buy", "9");
		// The ext string alternates keys and values: "level,5,mode,hard" gives {level=5,
		// mode=hard}.
		GoogleBridge.sendTrackingWithEventExt("win", "level,5,mode,hard");
		// An odd number of items, as in "level,5,mode", logs no event at all.
		GoogleBridge.sendTrackingWithEventExt("odd", "level,5,mode");
		GoogleBridge.setCustomUserId("u7");
		assertEquals(List.of("event buy {buy=9}", "event win {level=5, mode=hard}", "user u7"), logs("AppsFlyer"));
	}

	@Test
	public void adWordsReports()
	{
		// The last argument 1 gives repeatable=true and 2 gives repeatable=false.
		GoogleAdWordsTracker.sendEventConversion("c1", "lab", "3", 1);
		GoogleAdWordsTracker.sendEventConversion("c1", "lab", "3", 2);
		// Pairs split on ';' and '='; "bad", with no '=', is dropped. "x" and null log no map.
		GoogleAdWordsTracker.sendRemarketConversion("r1", "lvl=5;stage=2;bad");
		GoogleAdWordsTracker.sendRemarketConversion("r2", "x");
		GoogleAdWordsTracker.sendRemarketConversion("r3", null);
		assertEquals(List.of("conversion c1 lab 3 repeatable=true", "conversion c1 lab 3 repeatable=false",
			"remarketing r1 {lvl=5, stage=2}", "remarketing r2", "remarketing r3"), logs("AdWords"));
	}
}
