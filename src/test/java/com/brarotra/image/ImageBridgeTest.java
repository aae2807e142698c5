/*
 * Tests ImageBridge's gallery pick and file scan. Media, a fake MediaStore provider, turns picked
 * content URIs into file paths. pick() asks through getLocalImagePath, drains the UI thread,
 * checks the ACTION_PICK request and returns the gallery's result. Replies are read from the
 * "Unity" log as "Obj.Got: " followed by the path.
 */
package com.brarotra.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.brarotra.sl.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageBridgeTest
{
	// The host's media store: item n is the file /DCIM/n.jpg; item 0 has no row.
	public static class Media extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] a, String o)
		{
			// The cursor has the requested columns but only ever one value in its row, so one
			// column is expected.
			MatrixCursor c = new MatrixCursor(cols);
			// parseId reads the URI's last segment; ids of 0 or less give an empty cursor.
			if (ContentUris.parseId(u) > 0)
				c.addRow(new Object[] { "/DCIM/" + ContentUris.parseId(u) + ".jpg" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// Unity asks for an image; the gallery answers through the start activity.
	static void pick(ShadowActivity s, int result, Intent data)
	{
		ImageBridge.getLocalImagePath("Obj", "Got");
		// Draining lets the posted pick request start before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		assertEquals(ImageBridge.ImageChoose_request, r.requestCode);
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		s.receiveResult(r.intent, result, data);
	}

	@Test
	public void picksFromGalleryAndScans()
	{
		// Registered before the activity under MediaStore.AUTHORITY, so media URIs resolve to
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowActivity s = shadowOf(a);
		// Item 7 resolves to /DCIM/7.jpg; the canceled pick after it answers an empty path.
		pick(s, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
		pick(s, Activity.RESULT_CANCELED, null);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		assertEquals("Obj.Got: /DCIM/7.jpg", logs.get(logs.size() - 2).msg);
		assertEquals("Obj.Got: ", logs.get(logs.size() - 1).msg);
		// A picked item without a row, or from a provider that gives no cursor, answers "".
		pick(s, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0)));
		// No provider is registered for authority "none", so no cursor comes back.
		pick(s, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
		logs = ShadowLog.getLogsForTag("Unity");
		assertEquals("Obj.Got: ", logs.get(logs.size() - 2).msg);
		assertEquals("Obj.Got: ", logs.get(logs.size() - 1).msg);

		ImageBridge.scanFile("/DCIM/7.jpg");
		// The scan is posted, so the UI thread is drained before the broadcast is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		// The path is sent as a file URI.
		assertEquals("file:///DCIM/7.jpg", scan.getDataString());
	}
}
