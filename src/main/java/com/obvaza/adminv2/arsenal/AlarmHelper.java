package com.obvaza.adminv2.arsenal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Daily alarm at the running class's end time; it fires AlarmReceiver.
 */
public class AlarmHelper {

    /** Replaces any earlier alarm; an end time already past today first fires tomorrow. */
    public static void scheduleDailyAlarm(Context context, String endTime) {
        // The end time is "H:mm" today. Text that is no time gives 0.
        long at = DateTimeUtils.parseTimeToMillis(endTime);
        // Only one day is added, so the first alarm falls within the next 24 hours.
        if (at <= System.currentTimeMillis()) at += AlarmManager.INTERVAL_DAY;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new schedule
        // replaces the previous alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setRepeating(AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY, pending);
    }

    public static void showEnableDialog(Context context, String message, Intent intent) {
        AlertHelper.showAlertThenStart(context, message, intent);
    }
}
