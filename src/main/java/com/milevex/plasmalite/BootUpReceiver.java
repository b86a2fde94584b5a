/*
 * Runs when a broadcast arrives: it starts the main and touch services, and schedules the update
 * service on a daily repeating alarm. If a storage-write permission check passes, it reads a
 * battery-shutdown flag file, clears it and posts a notification that quotes the stored threshold.
 * It ends by showing a toast.
 */
package com.milevex.plasmalite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context,PlasmaliteService.class);
        context.startService(myIntent);
        /*run the update service once a day*/
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent updateIntent = new Intent(context, PlasmaliteUpdateService.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and intent,
        // so the alarm set below uses the fresh one.
        PendingIntent pi = PendingIntent.getService(context,2222,updateIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        // A trigger time of 0 is already past, so the first run fires right away. After that it
        // repeats once a day.
        am.setRepeating(AlarmManager.RTC_WAKEUP, 0
                , AlarmManager.INTERVAL_DAY, pi);

        Intent touchIntent = new Intent(context,PlasmaliteTouchService.class);
        context.startService(touchIntent);

        // The flag files are read only when the permission check passes; otherwise the shutdown
        // notice is skipped for this boot.
        if(Stuff.checkthisPermission(context,"android.permission.WRITE_EXTERNAL_STORAGE")) {
            String data = Stuff.readFromFile(".states/.batt_alarm_shutdown");
            if (data.equalsIgnoreCase("1")) {
                // The flag is reset to "0" before notifying, so the same shutdown is reported only
                // once across later boots.
                Stuff.writeToFile(".states/.batt_alarm_shutdown", "0");
                String stg_bat_shutdownthold = Stuff.readFromFile("stg_bat_shutdownthold");
                // The threshold is read back as stored text and placed before a "%" sign
                // unchanged.
                Stuff.sendNotification(context, "Device was powered off by Plasmalite", "After reaching autoshutdown threshold of "+stg_bat_shutdownthold+"%.");
            }
        }

        Stuff.makeToast(context,"Plasmalite started");
    }
}
