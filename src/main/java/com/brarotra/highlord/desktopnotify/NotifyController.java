/*
 * Keeps a map of pending local notifications keyed by message id and posts each one to the status
 * bar once its time has passed. addNewNotification parses a JSON request into an entry.
 * checkLocalNotification is polled from another thread and posts the due entries. finish cancels
 * everything. These three are synchronized because they share notifyMap across threads.
 * setMainActivityName must run before the first posting, because the tap intent built for each
 * notification targets that activity class.
 */
package com.brarotra.highlord.desktopnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NotifyController
{
	/**
	 * This is 86,400,000 ms. A daily entry moves forward by exactly this amount each time it fires
	 * or arrives already due.
	 */
	private static final int MilliSecondsOneDay = 24 * 60 * 60 * 1000;
	
	private NotifyService service;
	private NotificationManager notificationManager;
	private Map<Integer, NotifyData> notifyMap = new HashMap<Integer, NotifyData>();
	
	private String mainActivityClass;
	
	public NotifyController(NotifyService service)
	{
		this.service = service;
		notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/** 从drawable资源中获取资源Id */
	private int getDrawableResource(String name)
	{
		return service.getResources().getIdentifier(name, "drawable", service.getPackageName());
	}
	
	/** 获取intent */
	private Intent getIntent()
	{
		ComponentName component =new ComponentName(service.getPackageName(), mainActivityClass);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(component);
		return intent;
	}
	
	/** 从String表中获取名字 */
	private int getStringResource(String name)
	{
		return service.getResources().getIdentifier(name, "string", service.getPackageName());
	}
	
	/** 显示最基础的显示 */
	private void showNotification(String message, int notifyId)
	{
		if (notificationManager != null)
		{
			int appNameId = getStringResource("app_name");
			String title = service.getString(appNameId);
			int iconId = getDrawableResource("app_icon");
			// The title and icon are looked up by the resource names app_name and app_icon, so
			// both must exist in the app package.
			Notification systemWiseNotification = new Notification(iconId, title, System.currentTimeMillis());
			systemWiseNotification.flags = Notification.FLAG_AUTO_CANCEL;
			systemWiseNotification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
			
			Intent notifyIntent = getIntent();
			PendingIntent intent = PendingIntent.getActivity(service, 0, notifyIntent, 0);
			systemWiseNotification.setLatestEventInfo(service, title, message, intent);

			// add to the panal
			notificationManager.notify(notifyId, systemWiseNotification);
		}
	}

	/** 增加新的通知 */
	public synchronized void addNewNotification(String message)
	{
		NotifyData data = NotifyData.fromJSON(message);
		if (data != null)
		{
			// notifyTime is tm seconds from now, so it is already past only when tm is negative.
			// With tm = -60 a daily entry is moved to 23h59m ahead and a one-shot entry is
			// dropped.
			if (data.notifyTime < System.currentTimeMillis())
			{
				if (data.dailyNotify)
					data.notifyTime += MilliSecondsOneDay;
				else
					return;
			}
			// A repeated id replaces the stored entry. Requests without an id all get 1000 and
			// overwrite each other.
			notifyMap.put(data.msgId, data);
		}
	}
	
	/** 检查本地消息显示 */
	public synchronized void checkLocalNotification()
	{
		if (notifyMap.size() > 0)
		{
			// Due one-shot ids are collected and removed after the loop, because removing from the
			// map while iterating its key set would throw ConcurrentModificationException.
			LinkedList<Integer> removeList = null;
			long currentTime = System.currentTimeMillis();
			for (Integer notifyId : notifyMap.keySet())
			{
				NotifyData data = notifyMap.get(notifyId);
				if (data != null && data.notifyTime < currentTime)
				{
					showNotification(data.message, notifyId);
					if (data.dailyNotify)
						data.notifyTime += MilliSecondsOneDay;
					else
					{
						if (removeList == null)
							removeList = new LinkedList<Integer>();
						removeList.add(notifyId);
					}
				}
			}
			
			// remove
			if (removeList != null)
			{
				for (Integer removeId : removeList)
					notifyMap.remove(removeId);
			}
		}
	}

	/** 完全结束 */
	public synchronized void finish() 
	{
		if (notificationManager != null)
			notificationManager.cancelAll();
		notifyMap.clear();
	}

	public void setMainActivityName(String mainActivity) 
	{
		this.mainActivityClass = mainActivity;
	}
	
	/** 消息结构 */
	private static class NotifyData
	{
		// 消息Id
		public int msgId;
		
		// 本消息是否为每天发送
		public boolean dailyNotify;
		
		// 需要通知的消息
		public String message;
		
		// 通知的时间
		public long notifyTime;
  
		public static NotifyData fromJSON(String str)
		{
			NotifyData ret = null;
			try
			{
				JSONObject map = new JSONObject(str);
				ret = new NotifyData();
				ret.msgId = map.optInt("id", 1000);
				ret.dailyNotify = map.optBoolean("day", false);
				ret.message = map.optString("con", null);
				// tm is a delay in seconds, and multiplying by 1000L keeps the product in long: tm
				// = 3600 gives now + 3,600,000 ms. Invalid JSON makes this method return null, and
				// the request is ignored.
				ret.notifyTime = map.optInt("tm", 0) * 1000L + System.currentTimeMillis();
			}
			catch (JSONException e)
			{
				ret = null;
			}
			return ret;
		}
	}
	
}
