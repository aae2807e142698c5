package com.brarotra.sl;

import android.content.Intent;
import android.os.Bundle;

import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.image.ImageBridge;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * The game's activity. It records whether Play services are available, keeps the deep link that
 * opened the game, and hands activity results on to the bridges that started them.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity
{
	/**
	 * The data of the intent that opened the game, or null; read through GoogleBridge.GetDeepLinkPath.
	 */
	public static String deepPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GoogleConnector.errorcode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		keepDeepLink(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		keepDeepLink(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GoogleBridge.handleActivityResult(requestCode, resultCode, data);
		GooglePlusBridge.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == ImageBridge.ImageChoose_request)
		{
			ImageBridge.handleActivityResult(resultCode, data);
		}
	}

	private static void keepDeepLink(Intent intent)
	{
		deepPath = (intent != null) ? intent.getDataString() : null;
	}
}
