/*
 * Schedules or cancels the repeating alarm that starts the Notifications service, based on the
 * "notif_allow" and "prefs_rss_sync" preferences. The sync string maps first to a code and then to
 * an interval in milliseconds. A string with no matching case, including the default "1800000",
 * gets code -1 and so the one-hour interval.
 */
package com.pelnelia.fbwrapper.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Request code 42 with the same service intent gives a matching PendingIntent on every
        // call, so cancel removes the alarm an earlier call set.
        PendingIntent pi = PendingIntent.getService(context, 42, new Intent(context, Notifications.class), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Defaults to false, so no alarm is set until notifications are turned on.
        boolean NotifAllow = sharedPreferences.getBoolean("notif_allow", false);
        if (NotifAllow) {
            String PrefsRssSyncValue = sharedPreferences.getString("prefs_rss_sync", "1800000");
            int Value;
            switch (PrefsRssSyncValue) {
                case "5m":
                    Value = 1;
                    break;
                case "30m":
                    Value = 2;
                    break;
                case "1h":
                    Value = 3;
                    break;
                case "3h":
                    Value = 4;
                    break;
                case "6h":
                    Value = 5;
                    break;
                case "12h":
                    Value = 6;
                    break;
                case "1d":
                    Value = 7;
                    break;
                case "5d":
                    Value = 8;
                    break;
                case "debug":
                    Value = 0;
                    break;
                default:
                    Value = -1;
                    break;
            }
            int interval;
            switch(Value) {
                case 0:
                    interval = 60000;
                    break;
                case 1:
                    interval = 5 * 60000;
                    break;
                case 2:
                    interval = 30 * 60000;
                    break;
                case 3:
                    interval = 1 * 3600000;
                    break;
                case 4:
                    interval = 3 * 3600000;
                    break;
                case 5:
                    interval = 6 * 3600000;
                    break;
                case 6:
                    interval = 12 * 3600000;
                    break;
                case 7:
                    interval = 24 * 3600000;
                    break;
                case 8:
                    // "5d" is 120 hours, 432,000,000 ms, which still fits in an int; the sum is
                    // evaluated in int arithmetic.
                    interval = 120 * 3600000;
                    break;
                default:
                    interval = 1 * 3600000; // 1h
                    break;
            }

            // ELAPSED_REALTIME does not wake the device. A first trigger of 1000 ms after boot is
            // already past, so the alarm fires soon after it is set, and setting it again replaces
            // the earlier repeating alarm for this PendingIntent.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, 1000, interval, pi);
        } else {
            am.cancel(pi);
        }
    }
}
