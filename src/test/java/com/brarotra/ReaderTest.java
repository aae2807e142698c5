/*
 * Checks that Reader serves packaged assets only between Open(activity) and Close(). While closed,
 * ReadBytes gives null and ReadToFile false. While open, both give the asset's bytes, and a
 * missing asset gives null or false. The last step opens an asset through the activity to show
 * that Close left its asset manager usable.
 */
package com.brarotra;

import static org.junit.Assert.*;

import android.app.Activity;
import com.brarotra.sl.UnityPlayerActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
	@Test
	public void readsPackagedAssetOnlyWhileOpen() throws Exception
	{
		Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		File out = new File(a.getCacheDir(), "copy.txt");
		// Closing first keeps an Open from an earlier test in the same process from affecting the
		// closed-state checks.
		Reader.Close();
		assertNull(Reader.ReadBytes("sample.txt"));
		assertFalse(Reader.ReadToFile("sample.txt", out.getPath()));

		Reader.Open(a);
		// The packaged sample.txt holds exactly this line, including its newline.
		byte[] expected = "sample asset\n".getBytes();
		assertArrayEquals(expected, Reader.ReadBytes("sample.txt"));
		assertTrue(Reader.ReadToFile("sample.txt", out.getPath()));
		assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
		assertNull(Reader.ReadBytes("missing.txt"));
		assertFalse(Reader.ReadToFile("missing.txt", out.getPath()));

		Reader.Close();
		assertNull(Reader.ReadBytes("sample.txt"));
		// Close lets go of the activity's asset manager without closing it.
		a.getAssets().open("sample.txt").close();
	}
}
