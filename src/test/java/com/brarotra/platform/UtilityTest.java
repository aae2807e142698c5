/*
 * Checks that Utility turns UTF-16BE byte arrays back into text. shareContent starts a send
 * chooser titled with the app name, and setClipboardContent puts the same text on the clipboard.
 */
package com.brarotra.platform;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import com.brarotra.sl.UnityPlayerActivity;
import com.brarotra.sl.resources.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest
{
	@Test
	public void sharesAndCopiesDecodedText()
	{
		// Holds accented and CJK characters, so the decoded text matches only if the UTF-16BE
		// bytes are read back whole.
		String t = "Wörld 世界";
		Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// A subject with an empty text array is expected to start nothing at all.
		Utility.shareContent("Héllo".getBytes(UTF_16BE), new byte[0]);
		assertNull(shadowOf(a).getNextStartedActivity());

		Utility.shareContent("Héllo".getBytes(UTF_16BE), t.getBytes(UTF_16BE));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(a.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the send intent as its EXTRA_INTENT, so subject and text are checked
		// on that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Héllo", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(t, send.getStringExtra(Intent.EXTRA_TEXT));

		Utility.setClipboardContent(t.getBytes(UTF_16BE));
		ClipboardManager cm = a.getSystemService(ClipboardManager.class);
		assertEquals(t, cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
