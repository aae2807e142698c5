/*
 * Loads image files as downsampled bitmaps cached by path, and writes bitmaps out as PNG.
 * getImageFromPath checks a static map of weak references and decodes through decodeFile only on a
 * miss: never cached, collected or recycled. clearCache recycles every live cached bitmap, so
 * bitmaps handed out earlier must not be drawn after it runs. The map is a plain HashMap with no
 * locking.
 */
package com.brarotra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ImageCache
{
	private static final int ImageWidth = 128;
	private static final int ImageHeight = 128;

	/**
	 * Weak references let the garbage collector reclaim bitmaps nobody else holds; their emptied
	 * entries stay until overwritten or cleared.
	 */
	private static HashMap<String, WeakReference<Bitmap>> bitmaps = new HashMap<String, WeakReference<Bitmap>>();

	public static Bitmap getImageFromPath(String path)
	{
		Bitmap bmp = null;

		WeakReference<Bitmap> ref = bitmaps.get(path);
		if (ref != null)
		{
			bmp = ref.get();
			// A recycled bitmap cannot be drawn, so it is treated as a miss and decoded again.
			if (bmp != null && bmp.isRecycled())
				bmp = null;
		}

		if (bmp == null)
		{
			bmp = decodeFile(path, ImageWidth, ImageHeight);
			if (bmp != null)
			{
				bitmaps.put(path, new WeakReference<Bitmap>(bmp));
			}
		}	

		return bmp;
	}

	public static void clearCache()
	{
		for (WeakReference<Bitmap> ref : bitmaps.values())
		{
			Bitmap bmp = ref.get();
			if (bmp != null && !bmp.isRecycled())
				bmp.recycle();
		}
		bitmaps.clear();
	}

	public static boolean savePng(Bitmap target, String path)
	{
		boolean ret = false;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}

			// Passing false truncates any existing file instead of appending.
			FileOutputStream fos = new FileOutputStream(file, false);

			// PNG is lossless, so the quality value has no effect here.
			target.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.flush();
			fos.close();

			ret = true;
		}
		catch(Exception e)
		{
		}

		// Any exception, including a null target or an unwritable path, yields false with nothing
		// logged.
		return ret;
	}

	public static Bitmap decodeFile(String filePath, int desireWidth, int desireHeight)
	{
		Bitmap bitmap = null;
		int scale = 1;
		try
		{
			File f = new File(filePath);
			FileInputStream img = new FileInputStream(f);
			BitmapFactory.Options o = new BitmapFactory.Options();

			// The bounds-only pass fills outWidth and outHeight without allocating pixels, and it
			// consumes the stream, so the file is reopened for the real decode.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(img, null, o);			
			
			// Largest power-of-two sample size that keeps the image at least the desired size
			while (o.outWidth / scale / 2 >= desireWidth && o.outHeight / scale / 2 >= desireHeight)
				scale *= 2;
			
			try
			{
				img.close();
			}
			catch (Exception e)
			{
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// Example: a 1000x800 file with a 128x128 target doubles scale while half the scaled
			// size still fits, 500x400 then 250x200, and stops at 4 since 125 is below 128, giving
			// roughly 250x200.
			o2.inSampleSize = scale;
			img = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(img, null, o2); 
			try
			{
				img.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (FileNotFoundException e)
		{
			// Only a missing file is caught here, and the method then returns null.
			e.printStackTrace();
		}
		return bitmap;
	}
}
