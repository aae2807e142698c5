/*
 * Runs NotifyService end to end. Each NotifyBridge.activeNotification call starts the service with
 * an intent, and the test replays those intents as startCommand calls. The service's thread then
 * shows due entries from its queue and from the JSON served by a local HTTP server. Reflection
 * shortens WaitTime and reads NotifyController's notifyMap queue. The test checks the one-shot,
 * daily and server entries, that a canceled daily entry isn't shown again, and that an empty
 * config stops the service, with destroy clearing the notifications and the queue.
 */
package com.brarotra.desktopnotify;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.brarotra.sl.UnityPlayerActivity;
import com.brarotra.sl.resources.R;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest
{
	/**
	 * getDeclaredField finds only fields declared by c itself, not inherited ones.
	 */
	static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// The service's thread checks and polls every 250 ms, not 30 s.
	@Test
	public void showsDueDailyAndServerEntriesThenStops() throws Exception
	{
		// Entry 7 is expected on screen with title "News"; entry 8 is not among the three
		// notifications shown.
		byte[] body = "{\"notis\":[{\"id\":8},{\"id\":7,\"t\":\"News\",\"c\":\"from server\",\"ise\":true}]}".getBytes();
		// Port 0 lets the system pick a free port, which is read back when the url is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
		server.start();
		Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		var app = shadowOf(a.getApplication());
		NotificationManager m = a.getSystemService(NotificationManager.class);
		var nm = shadowOf(m);
		NotifyBridge.activeNotification("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/n\"}");
		NotifyBridge.activeNotification("{\"id\":5,\"tm\":1,\"con\":\"once text\"}");
		NotifyBridge.activeNotification("{\"id\":6,\"tm\":1,\"day\":true,\"con\":\"daily text\"}");
		// The entry with tm -1 (id 9) is never shown.
		NotifyBridge.activeNotification("{\"id\":9,\"tm\":-1,\"con\":\"gone text\"}");
		Intent start = app.getNextStartedService();
		// Only the first started intent builds the service; the loop below replays the other three
		// with start ids 2 to 4, one for each activeNotification call.
		var sc = Robolectric.buildService(NotifyService.class, start).create();
		field(NotifyService.class, "WaitTime").setInt(sc.get(), 250);
		sc.startCommand(0, 1);
		for (int id = 2; id <= 4; id++)
			sc.withIntent(app.getNextStartedService()).startCommand(0, id);
		Map<?, ?> queue = (Map<?, ?>) field(NotifyController.class, "notifyMap").get(field(NotifyService.class, "notifyController").get(sc.get()));
		// Waits at most 100 × 50 ms = 5 s, until ids 5, 6 and 7 are shown and the queue is down to
		// one entry.
		for (int i = 0; i < 100 && (nm.size() < 3 || queue.size() > 1); i++)
			Thread.sleep(50);

		Notification n = nm.getNotification(5);
		assertEquals(a.getString(R.string.app_name), n.extras.getString(EXTRA_TITLE));
		assertEquals("once text", n.extras.getString(EXTRA_TEXT));
		assertEquals(R.drawable.wao_notify_s, n.getSmallIcon().getResId());
		// Tapping the notification opens the Unity activity.
		assertEquals(a.getComponentName(), shadowOf(n.contentIntent).getSavedIntent().getComponent());
		assertEquals("daily text", nm.getNotification(6).extras.getString(EXTRA_TEXT));
		assertEquals("News", nm.getNotification(7).extras.getString(EXTRA_TITLE));
		assertEquals(3, nm.size());
		// One-shot entry gone; the daily one stays, a day on, not shown again.
		assertEquals("[6]", queue.keySet().toString());
		m.cancel(6);
		// 600 ms spans more than two 250 ms rounds, and the canceled daily entry is still not
		// shown again.
		Thread.sleep(600);
		assertNull(nm.getNotification(6));

		server.stop(0);
		Thread.sleep(300);
		// An empty config stops the service.
		NotifyBridge.activeNotification("");
		assertEquals(start.getComponent(), app.getNextStoppedService().getComponent());
		sc.destroy();
		assertEquals(0, nm.size());
		assertTrue(queue.isEmpty());
	}
}
