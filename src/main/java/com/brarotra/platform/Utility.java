/*
 * Lets Unity share text through the system share sheet and copy text to the clipboard. Both entry
 * points take raw bytes, ignore null or empty content, and do their work on the UI thread;
 * convertBytesToString decodes the bytes as UTF-16BE, or with the platform default charset when
 * that is unavailable.
 */
package com.brarotra.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;

public class Utility
{
	public static void shareContent(final byte[] title, final byte[] content)
	{
		if (content != null && content.length > 0)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final Activity context = UnityPlayer.currentActivity;
					// The activity is read again on the UI thread, and sharing is skipped if none
					// is current.
					if (context == null)
						return;

					try
					{
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");

						// An empty or null title becomes a null subject, since the converter
						// returns null for it.
						sharingIntent.putExtra(Intent.EXTRA_SUBJECT, convertBytesToString(title));
						sharingIntent.putExtra(Intent.EXTRA_TEXT, convertBytesToString(content));

						// The chooser heading is the app's own name, found by resource name.
						int resId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
						
						String shareTitle = context.getString(resId);
						
						// Any failure here is swallowed and nothing is reported back to Unity.
						context.startActivity(Intent.createChooser(sharingIntent, shareTitle));	
					}
					catch (Exception e)
					{
					}
				}
			});
		}
	}

	public static void setClipboardContent(final byte[] content)
	{
		if (content != null && content.length > 0)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final String s = convertBytesToString(content);

					ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip carries no label, only the decoded text.
					ClipData clip = ClipData.newPlainText(null, s);
					clipboard.setPrimaryClip(clip);
				}
			});
		}
	}

	private static String convertBytesToString(byte[] content)
	{
		String s = null;
		if (content != null && content.length > 0)
		{
			// UTF-16BE uses two bytes per character, so bytes 0x00 0x41 decode to "A".
			if (Charset.isSupported("UTF-16BE"))
				s = new String(content, Charset.forName("UTF-16BE"));
			else			
				s = new String(content);
		}
		return s;
	}
}
