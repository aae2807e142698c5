package com.brarotra.highlord.desktopnotify;

import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class NotifyBridge
{
	private NotifyBridge()
	{
		
	}
	
	/** 增加本地的桌面消息 */
	public static void activeLocalNotification(String message)
	{
		if (UnityPlayer.currentActivity != null)
		{
			String serviceName = NotifyService.class.getName();
			// The action string is the service class name; the explicit component is set on both
			// paths, since Android refuses an implicit service Intent from SDK 21 on.
			Intent service = new Intent(serviceName);
			service.setComponent(new ComponentName(UnityPlayer.currentActivity.getPackageName(), serviceName));
			// A null or empty message stops the service, and its onDestroy then cancels every
			// shown notification and clears the queue.
			if (message != null && message.length() > 0)
			{
				service.putExtra(NotifyService.Data, message);

				// send main activity and store the main activity name
				service.putExtra(NotifyService.MainClass, UnityPlayer.currentActivity.getClass().getName());
				
				UnityPlayer.currentActivity.startService(service);
			}
			else
			{
				UnityPlayer.currentActivity.stopService(service);
			}
		}
	}
}
