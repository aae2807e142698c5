/*
 * Gives static access to the app's bundled assets once Open has stored an Activity's AssetManager.
 * ReadBytes loads an asset into memory and ReadToFile copies one to a file path. Both log under
 * the "unity" tag and return null or false if Open was not called first or any step throws; Close
 * drops the stored manager.
 */
package com.brarotra;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Reader
{		
	private static AssetManager assetManager;
	
	public static void Open(Object obj)
	{
		// Only the first call casts obj to Activity, so later calls ignore their argument until
		// Close resets the field.
		if (assetManager == null)
		{
			Activity activity = (Activity)obj;
			assetManager = activity.getAssets();
		}
	}
	
	public static void Close()
	{
		// The asset manager is the activity's own, so it is only let go, not closed.
		assetManager = null;
	}
	
	public static byte[] ReadBytes(String filename)
	{
		if (assetManager == null)
		{
    		Log.e("unity", "assetManager is null");	
    		return null;
		}

    	InputStream ins = null;
    	try
    	{
    		ins = assetManager.open(filename);
    		// The array is sized from available(), and readFully then fills it.
    		byte[] buffer = new byte[ins.available()];
            new DataInputStream(ins).readFully(buffer);
            
    		return buffer;
    	}
    	catch (Exception e)
    	{
    		Log.e("unity", "Copy file.", e);
    	}
    	finally
    	{
			if (ins != null)
			{
				try
				{
					ins.close();
				}
				catch (Exception e)
				{
		    		Log.e("unity", "Failed to close input steam.", e);
				}
			}
    	}
    	
    	return null;
	}

	public static boolean ReadToFile(String from, String to)
	{
		if (assetManager == null)
		{
    		Log.e("unity", "assetManager is null");	
    		return false;
		}

    	InputStream ins = null;
    	FileOutputStream outs = null;
    	try
    	{
        	ins = assetManager.open(from);
        	File file = new File(to);
        	outs = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at the end of the asset; any
            // existing file at to is overwritten.
            while ((read = ins.read(buffer)) != -1)
            {
                outs.write(buffer, 0, read);
            }

        	// The finally block still closes both streams; a close failure is only logged and the
        	// result stays true.
        	return true;
    	}
    	catch (Exception e)
    	{
    		Log.e("unity", "Copy file.", e);
    	}
    	finally
    	{
			if (ins != null)
			{
				try
				{
					ins.close();
				}
				catch (Exception e)
				{
		    		Log.e("unity", "Failed to close input steam.", e);
				}
			}
			
			if (outs != null)
			{
				try
				{
					outs.close();
				}
				catch (Exception e)
				{
		    		Log.e("unity", "Failed to close output steam.", e);
				}
			}
    	}
    	
    	return false;
	}
}
