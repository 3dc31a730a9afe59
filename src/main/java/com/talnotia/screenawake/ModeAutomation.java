/*
 * The end of a timed session. The end time lives in ModePreferences and is an alarm (primary and
 * backup through AwakeAlarm) delivered to ModeTimerReceiver, which stops the session with reason
 * "timer". extend moves the end later; makeInfinite removes it.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class ModeAutomation {
    static final String ACTION_END = "com.talnotia.screenawake.action.SESSION_END";
    private static final int REQUEST_END = 7101;

    private ModeAutomation() {
    }

    /** Gives the running session an end minutes from now, or no end for 0. */
    static void setLimit(Context context, int minutes) {
        ModePreferences.setEndsAt(context, minutes > 0 ? System.currentTimeMillis() + minutes * 60_000L : 0L);
        armEnd(context);
    }

    static void extend(Context context, int minutes) {
        long endsAt = ModePreferences.endsAt(context);
        if (!AppState.isRequested(context) || endsAt <= 0) return;
        ModePreferences.setEndsAt(context, endsAt + minutes * 60_000L);
        armEnd(context);
        ScreenAwakeController.notifyStateChanged(context);
    }

    static void makeInfinite(Context context) {
        if (!AppState.isRequested(context)) return;
        setLimit(context, 0);
        ScreenAwakeController.notifyStateChanged(context);
    }

    /** Sets the end alarm for the stored end, or cancels it when there is none. */
    static void armEnd(Context context) {
        long endsAt = ModePreferences.endsAt(context);
        PendingIntent primary = pending(context, ACTION_END, REQUEST_END);
        PendingIntent backup = pending(context, ACTION_END + ".BACKUP", REQUEST_END + 100_000);
        if (endsAt <= 0) {
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            alarms.cancel(primary);
            alarms.cancel(backup);
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() + Math.max(1_000L, endsAt - System.currentTimeMillis());
        AwakeAlarm.schedule(context, elapsed, primary, backup);
    }

    static void onEndAlarm(Context context) {
        if (AppState.isRequested(context) && ModePreferences.endsAt(context) > 0) {
            ScreenAwakeController.requestStop(context, "timer");
        }
    }

    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ModeTimerReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
