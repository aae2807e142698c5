/*
 * Gathers device facts for the Unity side: the locale country, a random ID kept in a file on
 * external storage, CPU details read from Linux system files, and a battery snapshot. GetDeviceID
 * needs the storage-write permission. Without it, GetDeviceID starts the permission request on the
 * UI thread and returns null, so callers must ask again after the grant arrives. GetFolder
 * supplies the directory that GetDeviceID reads and writes. No fields hold state; the ID file is
 * the only thing carried between calls.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brarotra.CommonDefine;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {
		
	/**
	 * Name of the ID file inside GetFolder's directory; renaming it makes existing installs
	 * produce a new ID.
	 */
	private final static String DeviceIdFile = "dvid";
	
	public static String GetCountry()
	{
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Returns the stored ID, or creates and saves a random UUID when the file is missing or could
	 * not be read. Returns null when there is no current activity, when the permission is not
	 * granted yet (the request is started but not awaited), or when saving a new ID fails.
	 */
	public static String GetDeviceID() 
	{
		String result = null;
		final Activity main = UnityPlayer.currentActivity;
		if (main == null)
		    return result;
		
		if (ContextCompat.checkSelfPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Need check permission
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	final String pkgName = main.getPackageName();
					// True after an earlier denial; a dialog then explains the need, and its OK
					// button makes the same request as the else branch.
					if (ActivityCompat.shouldShowRequestPermissionRationale(main, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
					{
				        // Show an explanation to the user *asynchronously* -- don't block
				        // this thread waiting for the user's response! After the user
				        // sees the explanation, try again to request the permission.
						int styleid = android.R.style.DeviceDefault_ButtonBar_AlertDialog;
						// The Material alert theme needs API 21, so older devices keep the
						// device-default button-bar style.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							styleid = android.R.style.Theme_Material_Dialog_Alert;

				        AlertDialog.Builder builder = new AlertDialog.Builder(main, styleid);
				        final AlertDialog alertDialog = builder.create();
				        
				        // The message is looked up by name at runtime, so the app must ship a
				        // string resource need_save_perm; getIdentifier gives 0 when none exists.
				        int id = main.getResources().getIdentifier("need_save_perm", "string", pkgName);
				        builder.setMessage(id);
				        
				        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				        {
			            	@Override
							public void onClick(DialogInterface dialog, int which) 
			            	{
			            		alertDialog.dismiss();
			            	}
			            });
			            
			            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			            {
			            	@Override
							public void onClick(DialogInterface dialog, int which) 
			            	{
			            		alertDialog.dismiss();
			                    // The grant or denial arrives in the activity's
			                    // onRequestPermissionsResult under PERMISSION_REQUEST, not here.
			                    ActivityCompat.requestPermissions(main, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonDefine.PERMISSION_REQUEST);
			            	}
			            });         
			            
			            builder.show();
				    } 
				    else 
				    {
				        // No explanation needed, we can request the permission.
				    	ActivityCompat.requestPermissions(main, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonDefine.PERMISSION_REQUEST);
				    }
			    }
			});
		}
		else
		{
			// Has permission, continue;
			final String deviceIdPath = GetFolder() + DeviceIdFile;
			File file = new File(deviceIdPath);
			// A missing file means there is no ID yet: only the folder is created here, and the
			// null result falls through to generation below.
			if(!file.exists())
			{
				String dir = GetFolder();
				File folder = new File(dir);
				if(!folder.exists())
					folder.mkdirs();
			}
			else
			{		
				try
				{
					FileInputStream inputStream = new FileInputStream(file);
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new 	BufferedReader(inputStreamReader);
					StringBuilder strBuilder = new StringBuilder();
					String line = null;
					// Lines are joined with no separator, so an ID written as one line reads back
					// unchanged; an empty file gives "" rather than null and does not trigger
					// regeneration.
					while((line = bufferedReader.readLine()) != null)
					{
						strBuilder.append(line);
					}
					result = strBuilder.toString();	
					bufferedReader.close();
					inputStreamReader.close();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			// Null here means the file was missing or the read failed;
			// UUID.randomUUID().toString() gives a 36-character hyphenated string, which is then
			// persisted.
			if(result == null)
			{				
				result = UUID.randomUUID().toString();
				try
				{				
					if(file.exists() == false)
						file.createNewFile();
					BufferedWriter bw = new BufferedWriter(new FileWriter(file));
					bw.write(result);
					bw.close();
				}catch(Exception e)
				{
					// Reset so a caller does not get an ID that was not saved and would differ on
					// the next call.
					result = null;
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * The path always ends in "/", so a file name can be appended directly, e.g.
	 * ".../.brarotra/dvid".
	 */
	private static String GetFolder()
	{
		// Built on the shared external storage root, which is why GetDeviceID checks
		// WRITE_EXTERNAL_STORAGE before touching it.
		File sdDir = Environment.getExternalStorageDirectory();
		String sdPath = sdDir.getPath() + "/.brarotra/";
		return sdPath;
	}
	
	/**
	 * Reads the first CPU core's maximum frequency from sysfs as a plain integer; if the file
	 * cannot be opened or read, the fallback 1600000 is returned.
	 */
	public static int GetMaxCpuFreq()
	{
		final String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";	
		int maxCpuFreq = 1600000;
		
		FileReader fr  = null;
		BufferedReader br = null;
		try
		{
			fr = new FileReader(kCpuInfoMaxFreqFilePath);
			br = new BufferedReader(fr);
			String text = br.readLine();
			maxCpuFreq = Integer.parseInt(text.trim());
		}
		catch(FileNotFoundException e)
		{
						
		}
		catch(IOException e)
		{
			
		}
		finally
		{			
			try
			{
				// Close errors are ignored because the value has already been read by this point.
				if(fr != null)
				{
					fr.close();
					fr = null;
				}
				if (br != null)
				{
					br.close();
					br = null;
				}
			}
			catch (IOException e)
			{
			}
		}
		return maxCpuFreq;
	}

	/**
	 * Joins the first /proc/cpuinfo line that contains "hardware" in any case with Build.HARDWARE,
	 * using "&". With no such line the result is "&" followed by Build.HARDWARE, and any exception
	 * yields "".
	 */
	public static String GetCPU()
	{  
		String cpu = "";
		try
		{
			String line="";
			String[] cpuInfo={"",""};
			FileReader fr = new FileReader("/proc/cpuinfo");  
			BufferedReader reader = new BufferedReader(fr, 8192);  
			while ((line=reader.readLine()) != null) 
			{  
				if(line.toLowerCase().indexOf("hardware") != -1)
				{
					cpuInfo[0] = line;
					break;
				}
			}    
			cpuInfo[1] = android.os.Build.HARDWARE;
			reader.close();
			cpu = cpuInfo[0] + "&" + cpuInfo[1];
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return cpu;
	}
	
	/**
	 * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky broadcast
	 * without subscribing. Level, scale, status, health, voltage and temperature are joined by
	 * commas; for example, level 45 with scale 100 starts "45,100,". Missing extras read as 0, and
	 * "" is returned when there is no activity.
	 */
	public String MonitorBatteryState()
	{
		String params = "";
		Activity activity = UnityPlayer.currentActivity;
		if(activity == null)
			return params;
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
	    int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
	    int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
	    int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
	    params = level + "," + scale + "," + status + "," + health + "," + voltage + "," + temperature;
	    
		return params;
	}
}
