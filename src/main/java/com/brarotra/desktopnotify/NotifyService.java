/*
 * Runs in the background as a started service. Each start intent may carry a main activity class
 * name and a JSON notification entry, and both are passed to a NotifyController that is created on
 * first start along with a polling thread. Every 30 seconds that thread posts due local entries,
 * then fetches the server address stored by a url entry and shows the "notis" array of a 200
 * response. onDestroy cancels everything and stops the thread.
 */
package com.brarotra.desktopnotify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyService extends Service
{
	public static final String Info = "info";
	public static final String MainClass = "main";
	public static final String ServerNotificationRespInfo = "notis";
	public static final String StartTime = "startTime";
	private NotifyController notifyController;
	private MessageThread msgThread;
	private int WaitTime = 1000 * 30;// 30 seconds

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (notifyController == null)
		{
			notifyController = new NotifyController(this);
			msgThread = new MessageThread();
			msgThread.start();
		}

		if (intent.hasExtra(MainClass))
		{
			String mainclass = intent.getStringExtra(MainClass);
			notifyController.setMainActivityName(mainclass);
		}
		
		if (intent.hasExtra(Info))
		{
			String content = intent.getStringExtra(Info);
			notifyController.addNewNotification(content);
		}

		// START_REDELIVER_INTENT asks Android to restart the service with the last intent if it is
		// killed, so the pending entry is added again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (notifyController != null)
		{
			notifyController.finish();
			notifyController = null;

			// Clearing the flag and interrupting together stop the thread: if it is sleeping,
			// sleep throws and run returns, and otherwise the loop ends after the current poll.
			msgThread.isRunning = false;
			msgThread.interrupt();
			msgThread = null;
		}
	}

	private class MessageThread extends Thread
	{
		private boolean isRunning = true;
		private final static int TimeOut = 30;
		
		@Override
		public void run()
		{
			while (isRunning)
			{
				try
				{
					Thread.sleep(WaitTime);
				}
				catch (InterruptedException e)
				{
					return;
				}
				
				// onDestroy may null the controller at any time, so it is read once.
				NotifyController controller = notifyController;
				if (controller != null)
				{
					controller.checkLocalNotification();
					syncServer();
				}
			}
		}
		
		private synchronized void syncServer()
		{
			HttpURLConnection connect = null;
			try
			{
				URL url = new URL(notifyController.GetServerNotifyUrl());

				connect = (HttpURLConnection) url.openConnection();
				// TimeOut is in seconds, so both limits are 30,000 ms.
				connect.setConnectTimeout(TimeOut * 1000);
				connect.setReadTimeout(TimeOut * 1000);
				connect.setDoInput(true);
				// No request body: with output on, Android's connection would send POST.
				connect.setDoOutput(false);
				connect.setRequestMethod("GET");
				
				int responseCode = connect.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					InputStream inputStream = connect.getInputStream();
					String result = inputStream2String(inputStream);
					JSONObject jo = new JSONObject(result);
					// The controller is checked again because onDestroy may have cleared it during
					// the request.
					if (notifyController != null)
					{
						JSONArray msgArray = jo.optJSONArray(ServerNotificationRespInfo);
						if (msgArray != null)
						{
							notifyController.showServerNotification(msgArray);
						}
					}
				}				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (connect != null)
					connect.disconnect();
			}
		}
	}
	
	public String inputStream2String(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		// readLine drops line breaks, so the lines are joined without them, and the JSON still
		// parses the same.
		while ((line = in.readLine()) != null){
			buffer.append(line);
		}
		return buffer.toString();
	}
}
