/*
 * Receives the referrer broadcast, parses its URL-encoded query and passes a channel string to
 * GoogleBridge.setReferSource. The channel comes from utm_source; failing that, from pid with an
 * optional c part; failing that, from the default. camel_u_id is appended when present.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleReferReceiver extends BroadcastReceiver {
    private static final String referrerSourceKey1 = "utm_source";
    private static final String referrerSourceKey2 = "pid";
    private static final String referrerSourceKey3 = "c";
    private static final String CamelUId = "camel_u_id";
    /**
     * Used when the referrer extra is missing or empty, and when no source key is found.
     */
    private static final String default_channel = "cgnature";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0) {
                GoogleBridge.setReferSource(default_channel);
                return;
            }
            // The whole string is decoded before splitting, and then each piece is cut at "=";
            // pieces with no value are dropped and text after a second "=" is lost.
            referrer = URLDecoder.decode(referrer, "UTF-8");

            Map<String, String> referralParams = new HashMap<String, String>();
            String[] params = referrer.split("&");
            for (String str : params) {
                String[] keyValue = str.split("=");
                if (keyValue.length >= 2) {
                    referralParams.put(keyValue[0], keyValue[1]);
                }
            }

            // utm_source wins. Otherwise pid and c combine, so "pid=net&c=spring" gives
            // "net|spring", while c without pid is ignored.
            String referrerSource = referralParams.get(referrerSourceKey1);
            if (referrerSource == null) {
                String part1 = referralParams.get(referrerSourceKey2);
                if (part1 != null) {
                    referrerSource = part1;
                    String part2 = referralParams.get(referrerSourceKey3);
                    if (part2 != null) {
                        referrerSource += "|" + part2;
                    }
                }
            }

            if (referrerSource == null) {
                referrerSource = default_channel;
            }

            // Get UID
            String uId = referralParams.get(CamelUId);

            // Set Data
            if (uId != null && uId.length() > 1) {
                // A one-character UID is skipped. For example, source "net|spring" with
                // camel_u_id=42 becomes "net|spring;42".
                referrerSource += ";" + uId;
            }

            GoogleBridge.setReferSource(referrerSource);
        } catch (Exception e) {
            // Any failure, such as a malformed percent escape that makes URLDecoder throw, is only
            // logged, and no source is set.
            e.printStackTrace();
        }
    }
}
