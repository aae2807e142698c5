/*
 * Checks what DeviceUtils reports. GetDeviceID asks for WRITE_EXTERNAL_STORAGE with request code
 * 1111 and gives null until that is granted. After that it creates an id stored in .brarotra/dvid
 * under external storage and returns the same id on later calls. GetCountry follows the default
 * locale, the CPU frequency comes from sysfs, and battery state comes back as a comma-separated
 * list.
 */
package com.brarotra.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import com.brarotra.sl.UnityPlayerActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest
{
	@Test
	public void reportsIdCountryCpuAndBattery() throws Exception
	{
		Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		String perm = "android.permission.WRITE_EXTERNAL_STORAGE";
		assertNull(DeviceUtils.GetDeviceID());
		var asked = shadowOf(a).getLastRequestedPermission();
		assertEquals(1111, asked.requestCode);
		assertArrayEquals(new String[] {perm}, asked.requestedPermissions);

		shadowOf(a.getApplication()).grantPermissions(perm);
		File file = new File(Environment.getExternalStorageDirectory(), ".brarotra/dvid");
		// The file is deleted, then its directory, which is removed only if empty, so the id is
		// created fresh.
		file.delete();
		file.getParentFile().delete();
		String id = DeviceUtils.GetDeviceID();
		assertNotNull(id);
		// A second call gives the same id, and the file holds exactly that id.
		assertEquals(id, DeviceUtils.GetDeviceID());
		assertEquals(id, new String(Files.readAllBytes(file.toPath())));

		Locale.setDefault(Locale.GERMANY);
		assertEquals("DE", DeviceUtils.GetCountry());
		File max = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		// Uses 1600000 when the sysfs file can't be read, as on a test host.
		int freq = max.canRead() ? Integer.parseInt(new String(Files.readAllBytes(max.toPath())).trim()) : 1600000;
		assertEquals(freq, DeviceUtils.GetMaxCpuFreq());
		assertTrue(DeviceUtils.GetCPU().endsWith("&" + Build.HARDWARE));

		// BatteryManager's EXTRA_ names
		a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100)
			.putExtra("status", 2).putExtra("health", 3).putExtra("voltage", 4100).putExtra("temperature", 250));
		// The sticky broadcast is what MonitorBatteryState reads; the values come back in the
		// order level, scale, status, health, voltage, temperature.
		assertEquals("45,100,2,3,4100,250", new DeviceUtils().MonitorBatteryState());
	}
}
