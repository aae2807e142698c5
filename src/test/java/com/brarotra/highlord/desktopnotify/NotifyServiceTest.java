/*
 * Same flow as the desktopnotify test, but for this package's NotifyService and local entries
 * only. Each activeLocalNotification call starts the service, and the test replays those intents
 * as startCommand calls. The test then calls checkLocalNotification itself instead of waiting for
 * the service thread. It checks the shown entries and their app_icon icon, that the queue keeps
 * only daily id 6, that a canceled daily entry isn't shown again, and that an empty config stops
 * the service.
 */
package com.brarotra.highlord.desktopnotify;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.brarotra.sl.UnityPlayerActivity;
import com.brarotra.sl.resources.R;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest
{
	// The service's thread checks every 3 min: the test runs that check.
	@Test
	public void showsDueAndDailyEntriesThenStops() throws Exception
	{
		Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		var app = shadowOf(a.getApplication());
		var nm = shadowOf(a.getSystemService(NotificationManager.class));
		NotifyBridge.activeLocalNotification("{\"id\":5,\"tm\":1,\"con\":\"once text\"}");
		NotifyBridge.activeLocalNotification("{\"id\":6,\"tm\":1,\"day\":true,\"con\":\"daily text\"}");
		NotifyBridge.activeLocalNotification("{\"id\":9,\"tm\":-1,\"con\":\"gone text\"}");
		Intent start = app.getNextStartedService();
		// Start ids 1 to 3 match the three activeLocalNotification calls.
		var sc = Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
		for (int id = 2; id <= 3; id++)
			sc.withIntent(app.getNextStartedService()).startCommand(0, id);
		Field f = NotifyService.class.getDeclaredField("notifyController");
		f.setAccessible(true);
		NotifyController c = (NotifyController) f.get(sc.get());
		// Waits 1.1 s, then runs the check that the service thread would otherwise run.
		Thread.sleep(1100);
		c.checkLocalNotification();

		Notification n = nm.getNotification(5);
		assertEquals(a.getString(R.string.app_name), n.extras.getString(EXTRA_TITLE));
		assertEquals("once text", n.extras.getString(EXTRA_TEXT));
		// The icon is the drawable named app_icon in the app's own package.
		assertEquals(a.getResources().getIdentifier("app_icon", "drawable", a.getPackageName()), n.icon);
		assertEquals(a.getComponentName(), shadowOf(n.contentIntent).getSavedIntent().getComponent());
		// Only ids 5 and 6 are shown; id 9, with tm -1, is not.
		assertEquals(2, nm.size());
		// One-shot entry gone; the daily one stays, a day on, not shown again.
		Field q = NotifyController.class.getDeclaredField("notifyMap");
		q.setAccessible(true);
		Map<?, ?> queue = (Map<?, ?>) q.get(c);
		assertEquals("[6]", queue.keySet().toString());
		a.getSystemService(NotificationManager.class).cancel(6);
		c.checkLocalNotification();
		// After the cancel, another check leaves only id 5, so the daily entry is not shown again.
		assertEquals(1, nm.size());

		// An empty config stops the service; destroying it clears the notifications and the queue.
		NotifyBridge.activeLocalNotification("");
		assertEquals(start.getComponent(), app.getNextStoppedService().getComponent());
		sc.destroy();
		assertEquals(0, nm.size());
		assertTrue(queue.isEmpty());
	}
}
