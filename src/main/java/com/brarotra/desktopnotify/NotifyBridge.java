/*
 * Lets the Unity side start or stop NotifyService with an explicit intent aimed at the current
 * activity's package. A null or empty message stops the service, and any other text is handed over
 * as a notification entry.
 */
package com.brarotra.desktopnotify;

import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class NotifyBridge
{

    private NotifyBridge() {
    }

    public static void activeNotification(String jsonMessage) {
        if (UnityPlayer.currentActivity != null) {
            String className = NotifyService.class.getName();
            Intent intent = new Intent(className);
            intent.setPackage("com.brarotra.desktopnotify");
            intent.setComponent(new ComponentName(UnityPlayer.currentActivity.getPackageName(), className));
            if (jsonMessage == null || jsonMessage.length() <= 0) {
                UnityPlayer.currentActivity.stopService(intent);
            }
            else {
                intent.putExtra(NotifyService.Info, jsonMessage);
                // The activity's class name lets notifications open this activity when tapped.
                intent.putExtra(NotifyService.MainClass, UnityPlayer.currentActivity.getClass().getName());
                UnityPlayer.currentActivity.startService(intent);
            }
        }
    }
}
