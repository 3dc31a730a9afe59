/*
 * Sets an alarm twice: the primary at the given elapsed-realtime moment and a backup a little
 * later, in case the first is lost. Exact where the app may set exact alarms, inexact otherwise.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

final class AwakeAlarm {
    static final long BACKUP_DELAY_MS = 15_000L;

    private AwakeAlarm() {
    }

    static void schedule(Context context, long elapsedRealtimeAt, PendingIntent primary, PendingIntent backup) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        set(alarms, elapsedRealtimeAt, primary);
        set(alarms, elapsedRealtimeAt + BACKUP_DELAY_MS, backup);
    }

    private static void set(AlarmManager alarms, long at, PendingIntent operation) {
        if (alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation);
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation);
        }
    }
}
