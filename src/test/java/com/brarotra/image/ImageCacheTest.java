/*
 * Checks ImageCache's decoding, caching and saving. A 1000×800 PNG decodes subsampled to 250×200,
 * and the same Bitmap instance comes back from the cache. clearCache recycles cached bitmaps, so
 * the next read decodes anew. savePng reports whether the write worked, and a missing file gives
 * null.
 */
package com.brarotra.image;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void samplesCachesAndSaves() throws Exception
	{
		String path = tmp.getRoot() + "/big.png";
		try (FileOutputStream out = new FileOutputStream(path))
		{
			// A blank 1000×800 PNG; only its size matters.
			Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageCache.clearCache();
		Bitmap first = ImageCache.getImageFromPath(path);
		assertEquals(250, first.getWidth());
		assertEquals(200, first.getHeight());
		// A second read of the same path gives the cached instance itself.
		assertSame(first, ImageCache.getImageFromPath(path));
		// Halving stops as soon as either side would fall below its target.
		assertEquals(1000, ImageCache.decodeFile(path, 128, 500).getWidth());

		ImageCache.clearCache();
		assertTrue(first.isRecycled());
		Bitmap again = ImageCache.getImageFromPath(path);
		assertNotSame(first, again);
		assertFalse(again.isRecycled());

		String saved = tmp.getRoot() + "/saved.png";
		assertTrue(ImageCache.savePng(again, saved));
		assertEquals(250, BitmapFactory.decodeFile(saved).getWidth());
		// The parent directory doesn't exist, so the save fails.
		assertFalse(ImageCache.savePng(again, tmp.getRoot() + "/no/dir/x.png"));
		assertNull(ImageCache.getImageFromPath(tmp.getRoot() + "/missing.png"));
	}
}
