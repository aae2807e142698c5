/*
 * Runs the notification scheduler as a started service. Each start Intent may carry the main
 * activity class name and a JSON request, and both go to a NotifyController created on the first
 * start. A background thread wakes every three minutes to post due notifications, so a
 * notification can appear up to three minutes after its time.
 */
package com.brarotra.highlord.desktopnotify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyService extends Service
{
	/** 消息标识 */
	public static final String Data = "data";
	/** 主Activity的类名 */
	public static final String MainClass = "main";
	
	/** 消息线程睡眠的时间，3分钟 */
	private static final int WaitTime = 3 * 60 * 1000;
	
	private NotifyController notifyController;
	private MessageThread msgThread;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (notifyController != null)
		{
			notifyController.finish();
			notifyController = null;
			
			msgThread.isRunning = false;
			// The interrupt wakes the thread from its sleep, and the thread then returns.
			msgThread.interrupt();
			msgThread = null;
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		 if (notifyController == null)
		 {
			 // 中间件
			 notifyController = new NotifyController(this);
			 msgThread = new MessageThread();
		 	 msgThread.start();
		 }
		 
		 if (intent.hasExtra(MainClass))
		 {
			 String mainActivity = intent.getStringExtra(MainClass);
			 notifyController.setMainActivityName(mainActivity);
		 }
		 
    	 if (intent.hasExtra(Data))
    	 {
	    	 String message = intent.getStringExtra(Data);
	    	 notifyController.addNewNotification(message);
    	 }
         
         // If the service is killed, the system restarts it with the last Intent, so that request
         // is parsed again.
         return START_REDELIVER_INTENT;
    }
	
	/** 消息显示线程 */
	private class MessageThread extends Thread
	{
		private boolean isRunning = true;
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
	    		
	    		// 检查是否有消息
	    		NotifyController controller = notifyController;
	    		// Reading the field once into a local keeps a concurrent onDestroy from nulling it
	    		// between the check and the call.
	    		if (controller != null)
		    		controller.checkLocalNotification();
    		}
		}
	}
}
