/*
 * Holds the notification state for NotifyService. Entries sent as JSON are parsed into NotifyData
 * and kept in a map keyed by message id, and a JSON with a url only stores the server address. The
 * service's polling thread calls checkLocalNotification to post due entries, while server entries
 * arrive as an already-parsed array and are shown at once. Both paths end in showNotification,
 * which builds an Android notification that opens the activity named by setMainActivityName, and
 * finish cancels posted notifications and empties the map.
 */
package com.brarotra.desktopnotify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotifyController
{
	private static final int MilliSecondsOneDay = 1000 * 60 * 60 * 24;
	private NotificationManager notificationManager;
	private Bitmap largeIcon;
	/**
	 * Read and changed only inside the three synchronized methods.
	 */
	private Map<Integer, NotifyData> notifyMap = new HashMap<Integer, NotifyData>();
	private NotifyService service;
	private String serverNotifyUrl = "";
	private String mainActivityClass;
	
	public NotifyController(NotifyService notifyService)
	{
		service = notifyService;
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Fires every entry whose time has passed. Daily entries move forward, and one-shot entries
	 * are removed after the loop. Removing them inside the key-set loop would throw
	 * ConcurrentModificationException. The service's thread calls this while the main thread adds
	 * entries and finishes, so the three are synchronized.
	 */
	public synchronized void checkLocalNotification()
	{
		if (notifyMap.size() <= 0)
		{
			return;
		}
		
		LinkedList<Integer> deleting = null;
		long now = System.currentTimeMillis();
		for (Integer key : notifyMap.keySet())
		{
			NotifyData data = notifyMap.get(key);
			if (data != null && data.notifyTime < now)
			{
				showNotification(null, data.message, key, false);
				
				if (data.dailyNotify)
				{
					data.notifyTime += MilliSecondsOneDay;
				}
				else
				{
					if (deleting == null)
					{
						deleting = new LinkedList<Integer>();
					}
					
					deleting.add(key);
				}
			}
		}
		
		if (deleting != null)
		{
			for (Integer key : deleting)
			{
				notifyMap.remove(key);
			}
		}
	}
	
	public void showServerNotification(JSONArray serverNotifications)
	{
		if (serverNotifications == null)
		{
			return;
		}
		
		for (int i = 0; i < serverNotifications.length(); ++i)
		{
			JSONObject notification = serverNotifications.optJSONObject(i);
			if (notification != null)
			{
				try
				{
					// getInt and getBoolean throw when "id" or "ise" is missing, so such entries
					// land in the catch; a missing "t" gives an empty title, not null, so the
					// app-name fallback in showNotification does not apply.
					int id = notification.getInt("id");
					String title = notification.optString("t");
					String content = notification.optString("c");
					Boolean isSilence = notification.getBoolean("ise");
					showNotification(title, content, id, isSilence);
				}
				catch (Exception e)
				{
					// malformed entries are skipped
				}
			}
		}
	}
	
	public synchronized void addNewNotification(String notificationJson)
	{
		NotifyData notifyData = NotifyData.fromJSON(notificationJson);
		if (notifyData == null)
		{
			return;
		}
		
		// A url entry only sets the server address and is never scheduled.
		if (notifyData.url != null)
		{
			this.serverNotifyUrl = notifyData.url;
			return;
		}
		
		// Times are relative to now, so an entry lands here only with a negative tm; for example
		// tm = -3600 on a daily entry gives now - 3,600,000 + 86,400,000 ms, which is 23 hours
		// ahead, while a one-shot entry is dropped.
		if (notifyData.notifyTime < System.currentTimeMillis())
		{
			if (notifyData.dailyNotify)
			{
				notifyData.notifyTime += MilliSecondsOneDay;
			}
			else
			{
				return;
			}
		}
		
		notifyMap.put(notifyData.msgId, notifyData);
	}
	
	public String GetServerNotifyUrl()
	{
		return serverNotifyUrl;
	}

	public synchronized void finish()
	{
		largeIcon = null;
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
		notifyMap.clear();
	}
	
	public void setMainActivityName(String mainclass)
	{
		mainActivityClass = mainclass;
	}
	
	private static class NotifyData
	{
		public String message;
		public long notifyTime;
		public int msgId;
		public boolean dailyNotify;
		public String url;
		
		public static NotifyData fromJSON(String notificationJson)
		{
			NotifyData notifyData = null;
			try
			{
				JSONObject messageInfo = new JSONObject(notificationJson);
				notifyData = new NotifyData();
				// Entries without an id all share 1000 and so replace one another in the map.
				notifyData.msgId = messageInfo.optInt("id", 1000);
				notifyData.dailyNotify = messageInfo.optBoolean("day", false);
				notifyData.message = messageInfo.optString("con", null);
				// "tm" is a delay in seconds from parse time; multiplying by 1000L widens to long
				// before the product, so tm = 60 gives now + 60,000 ms.
				notifyData.notifyTime = messageInfo.optInt("tm", 0) * 1000L + System.currentTimeMillis();
				notifyData.url = messageInfo.optString("url", null);
			}
			catch (JSONException e)
			{
			}
			return notifyData;
		}
	}
	
	@SuppressLint("NewApi")
	private void showNotification(String notifyTitle, String notifyContent, int notifyID, Boolean isSilence)
	{
		if (notificationManager == null)
		{
			return;
		}

		// Content of two characters or fewer, such as "ok", is not shown.
		if (notifyContent == null || notifyContent.length() <= 2)
		{
			return;
		}
		
		if (notifyTitle == null)
		{
			notifyTitle = service.getString(getStringResource("app_name"));
		}

		int smallIcon = getDrawableResource("wao_notify_s");
		Intent messageIntent = getIntent();
		PendingIntent messagePendingIntent = PendingIntent.getActivity(service, 0, messageIntent, 0);

		if (largeIcon == null)
		{
			try
			{
				// The large icon is decoded once and kept until finish; a failed decode leaves it
				// null and the notification goes out without one.
				largeIcon = BitmapFactory.decodeResource(service.getResources(), getDrawableResource("app_icon"));
			}
			catch (Exception ex)
			{}
		}

		Notification notification;
		Notification.Builder builder = new Notification.Builder(service);
		// A null flag counts as not silent, which adds the default sound and lights.
		Boolean silence = isSilence == null ? false : isSilence.booleanValue();
		if (!silence)
		{
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		}
		if (Build.VERSION.SDK_INT >= 21)
		{
			builder = builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		
		builder = builder.setAutoCancel(true)
			.setContentTitle(notifyTitle)
			.setContentText(notifyContent)
			.setSmallIcon(smallIcon)
			.setContentIntent(messagePendingIntent)
			.setWhen(System.currentTimeMillis());
		if (largeIcon != null)
		{
			builder.setLargeIcon(largeIcon);
		}

		// build() exists from API 16; older versions use getNotification().
		if (Build.VERSION.SDK_INT > 15)
		{
			notification = builder.build();
		}
		else
		{
			notification = builder.getNotification();
		}

		// Posting again with the same id replaces the notification already shown under it.
		notificationManager.notify(notifyID, notification);
	}

	private Intent getIntent()
	{
		ComponentName comp = new ComponentName(service.getPackageName(), mainActivityClass);
		// An ACTION_MAIN intent with the main activity's component, used as the tap target.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(comp);
		return intent;
	}

	private int getStringResource(String name)
	{
		// Looks the name up at run time in this package; getIdentifier returns 0 when no such
		// resource exists.
		return service.getResources().getIdentifier(name, "string", service.getPackageName());
	}

	private int getDrawableResource(String name)
	{
		return service.getResources().getIdentifier(name, "drawable", service.getPackageName());
	}
}
