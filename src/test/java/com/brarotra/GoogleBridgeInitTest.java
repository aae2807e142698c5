/*
 * Robolectric tests of what GoogleBridge sends to Unity, read back from the messages logged under
 * the "Unity" tag: the init reply with its Play Services flag, the advertising id found on a
 * background thread, and the install referrer that arrives by broadcast. Before each test the
 * activity is set up and the referrer source is reset. The helpers logs, unity and refer drain the
 * main looper before reading the log, so messages posted to the UI thread are counted.
 * GooglePlusBridgeTest imports logs and unity.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.sl.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeInitTest
{
	/**
	 * Start of every act 101 referrer reply; each test appends the expected ext value and the
	 * closing quote and brace.
	 */
	static final String REFER = "GB.On: {\"act\":101,\"err\":1,\"ext\":\"";

	@Before
	public void start()
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Resets the stored referrer source, so one test's referrer can't surface in another.
		GoogleBridge.setReferSource(null);
	}

	// Runs what was posted to the UI thread, then gives the messages logged under tag.
	static List<String> logs(String tag)
	{
		// Without idling, messages posted to the UI thread but not yet run would be missing from
		// the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> msgs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			msgs.add(item.msg);
		return msgs;
	}

	static List<String> unity()
	{
		return logs("Unity");
	}

	@Test
	public void initSendsAdvertisingId() throws Exception
	{
		GoogleBridge.initSDK("GB", "On");
		// The id is looked up on a background thread.
		for (int i = 0; i < 250 && unity().size() < 2; i++)
			Thread.sleep(20);
		// The expected id comes from the same client, so the assertion doesn't depend on any fixed
		// id value.
		String id = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
		assertEquals(List.of("GB.On: {\"act\":1,\"err\":1,\"supportGP\":true}",
			"GB.On: {\"act\":102,\"err\":1,\"ext\":\"" + id + "\"}"), unity());
	}

	@Test
	public void noPlayServicesNoLookup()
	{
		// With errorcode 1 the init reply carries supportGP false and no act 102 id message
		// follows.
		GoogleConnector.errorcode = 1;
		GoogleBridge.initSDK("GB", "On");
		assertEquals(List.of("GB.On: {\"act\":1,\"err\":1,\"supportGP\":false}"), unity());
	}

	// The Play Store's install referrer broadcast to this app; gives Unity's last message.
	static String refer(String referrer)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
			.setPackage("com.brarotra.sl").putExtra("referrer", referrer));
		List<String> msgs = unity();
		// Returns null when Unity has had no message at all.
		return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
	}

	@Test
	public void referrerReachesUnity()
	{
		GoogleBridge.changeUnityListener(null, null);
		// With no listener set, the referrer isn't delivered.
		assertEquals(null, refer("pid=p&utm_source=ads"));
		GoogleBridge.changeUnityListener("GB", "On");
		// Setting the listener delivers the held referrer: its utm_source value "ads" becomes ext.
		assertEquals(List.of(REFER + "ads\"}"), unity());
		// The URL-encoded referrer decodes to pid=af&c=spring&camel_u_id=u42, which becomes
		// "af|spring;u42".
		assertEquals(REFER + "af|spring;u42\"}", refer("pid%3Daf%26c%3Dspring%26camel_u_id%3Du42"));
		// A referrer with neither pid nor utm_source, or no referrer at all, reports "cgnature".
		assertEquals(REFER + "cgnature\"}", refer("camel_u_id=7&x=y"));
		assertEquals(REFER + "cgnature\"}", refer(null));
	}
}
