package com.fenrilix.clouddrive.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrilix.clouddrive.Settings;

/**
 * Re-arms the automatic wipe alarm when a broadcast is received. The stored wipe time is read from
 * the user settings file and, if it is positive, TimedWipeIntentService is scheduled for that
 * wall-clock time.
 */
public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StartupReceiver", "resetting alarms");
        AlarmManager am;
        SharedPreferences settings;
        PendingIntent pendingIntent;
        Intent timedWipe;
        long autowipe;

        // Reads the user settings file straight from SharedPreferences; with no value stored the
        // time is 0 and no alarm is set.
        settings = context.getSharedPreferences(Settings.USER_SETTINGS, Context.MODE_PRIVATE);
        autowipe = settings.getLong(Settings.USER_SETTINGS_KEY__AUTOWIPE, 0);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        timedWipe = new Intent(context, TimedWipeIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
        // setting the alarm replaces an earlier one for this service rather than adding another.
        pendingIntent = PendingIntent.getService(context,
                0, timedWipe, PendingIntent.FLAG_UPDATE_CURRENT);

        if (autowipe > 0) {
            // RTC takes absolute milliseconds since the epoch and does not wake a sleeping device.
            am.set(AlarmManager.RTC, autowipe, pendingIntent);
        }
    }
}
