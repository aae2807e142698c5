/*
 * Bridges Unity scripts to the Android gallery picker and media scanner. getLocalImagePath stores
 * which Unity object and method receive the answer, then opens the system image picker on the UI
 * thread with request code 30000. Whatever receives that activity result has to pass it to
 * handleActivityResult, which resolves the picked URI to a file path and sends it back through
 * UnitySendMessage. The target is shared static state, so a second request before the first answer
 * redirects both.
 */
package com.brarotra.image;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ImageBridge
{
	public static final int ImageChoose_request = 30000;
	public static String ImagePath = "path";
	
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	
	public static void getLocalImagePath(String unityclass, String unitymethod)
	{
		// Kept static because handleActivityResult runs later from a separate callback and needs
		// the same target.
		U3DNotifyClass = unityclass;
		U3DNotifyMethod = unitymethod;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override public void run() { openAlbum(); }
		});
	}
	
	public static void scanFile(final String filePath)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	            scanIntent.setData(Uri.fromFile(new File(filePath)));
	            UnityPlayer.currentActivity.sendBroadcast(scanIntent);
			}
		});
	}
	
	public static void openAlbum() 
	{
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		UnityPlayer.currentActivity.startActivityForResult(i, ImageChoose_request);
    }
	
	public static void handleActivityResult(int resultCode, Intent data)
	{
		// Cancelled or empty picks still notify Unity, with an empty string, so the script always
		// gets an answer.
		if (resultCode == UnityPlayer.currentActivity.RESULT_OK && data != null)
        {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // The DATA column holds the file path, and picturePath stays empty when the cursor is
            // null, has no rows or lacks that column.
            Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = "";
            if (cursor != null)
            {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0)
                    picturePath = cursor.getString(columnIndex);
                cursor.close();
            }
            
            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, picturePath);
        }
		else
			UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, "");
	}
}
