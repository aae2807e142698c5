package com.brarotra.sl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brarotra.CommonDefine;
import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.image.ImageBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	/**
	 * Collects the text of each log entry under Unity's tag, in logged order, so a test compares
	 * exactly what was sent.
	 */
	private static List<String> unityMessages()
	{
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			out.add(item.msg);
		return out;
	}

	@Test
	public void startKeepsDeepLinkAndPlayServicesState()
	{
		GoogleConnector.errorcode = -1;
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("brarotra://battle/42"));
		Robolectric.buildActivity(UnityPlayerActivity.class, link).setup();
		assertEquals("brarotra://battle/42", GoogleBridge.GetDeepLinkPath());
		assertEquals(0, GoogleConnector.errorcode);

		// A second launch with no data intent must leave an empty path, not keep the first link.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		assertEquals("", GoogleBridge.GetDeepLinkPath());
	}

	@Test
	public void resultsReachTheBridgeThatAskedForThem()
	{
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		GooglePlusBridge.initSDK("Plus", "OnPlus");
		ImageBridge.getLocalImagePath("Image", "OnImage");
		// Runs any work posted to the main looper before the gallery request is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Drops messages logged while the bridges started, so only the result replies are
		// compared.
		ShadowLog.clear();

		// A cancelled gallery result still reaches the image bridge's callback, with an empty
		// message.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		activity.startActivityForResult(new Intent("games.permission"), CommonDefine.PERMISSION_REQUEST_GAMES);
		shadowOf(activity).receiveResult(new Intent("games.permission"), Activity.RESULT_OK, new Intent());

		// The expected order shows each result reaching only the bridge that asked for it: the
		// gallery result goes to the image callback, and the games permission result to the Plus
		// callback.
		List<String> expected = new ArrayList<String>();
		expected.add("Image.OnImage: ");
		expected.add("Plus.OnPlus: {\"act\":103,\"err\":1}");
		assertEquals(expected, unityMessages());
	}
}
