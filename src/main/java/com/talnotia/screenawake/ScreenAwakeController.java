/*
 * Turns keep-awake on and off. A start saves the system screen timeout and sets the awake value;
 * a stop writes the saved timeout back. Each transition is counted through EditionMetrics, told
 * to AwakeRuleEngine and shown in the ongoing notification. Only one transition runs at a time:
 * a request made while another runs is refused, and transitionBusy says so. recover compares the
 * requested state with the system timeout after a reboot and puts them back in line.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every entry point takes a Context and works on its application context. State lives in AppState,
 * ModePreferences and the system setting, so nothing here holds a session.
 */
final class ScreenAwakeController {
    /**
     * createNotificationChannel runs on every post; for an existing id it only updates the name
     * and description.
     */
    private static final String CHANNEL = "screen_awake_mode";
    /**
     * One fixed id, so each post replaces the same notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * A process-wide guard shared by requestStart and requestStop. compareAndSet lets one caller
     * claim it, and each finally block releases it even if a step throws.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private ScreenAwakeController() {
    }

    /** minutes 0 means no time limit. */
    static boolean requestStart(Context context, String modeKey, int minutes, boolean fromAutomation) {
        Context app = context.getApplicationContext();
        // A refused call returns false before any metric is written, so it leaves no attempt in
        // the counters.
        if (!BUSY.compareAndSet(false, true)) return false;
        boolean started;
        try {
            EditionMetrics.recordStartAttempt(app, modeKey);
            // Read before any write so the mode-change record holds both values, e.g. before 30000
            // and after Integer.MAX_VALUE.
            int before = ScreenTimeoutController.currentTimeout(app);
            String result;
            // The first matching case names the result. Only "enabled" writes AppState and starts
            // a ModePreferences session.
            if (isActive(app)) {
                result = "already_active";
            } else if (!ScreenTimeoutController.canWrite(app)) {
                result = "permission_missing";
            } else if (!ScreenTimeoutController.apply(app)) {
                result = "timeout_write_failed";
            } else {
                result = "enabled";
                AppState.setRequested(app, true);
                ModePreferences.startSession(app);
            }
            // "already_active" counts as started, so a repeated start still returns true and still
            // passes its minutes to ModeAutomation.
            started = "enabled".equals(result) || "already_active".equals(result);
            if (started) ModeAutomation.setLimit(app, minutes);
            EditionMetrics.recordStartResult(app, modeKey, started);
            EditionMetrics.recordModeChange(app, true, result, before, ScreenTimeoutController.currentTimeout(app));
        } finally {
            BUSY.set(false);
        }
        // These run after BUSY is released, so a start or stop they set off is not refused by the
        // guard.
        if (started) AwakeRuleEngine.onModeStarted(app, modeKey, fromAutomation);
        // Runs on failure too, so the notification always follows what AppState holds now.
        notifyStateChanged(app);
        return started;
    }

    static boolean requestStop(Context context, String reason) {
        Context app = context.getApplicationContext();
        if (!BUSY.compareAndSet(false, true)) return false;
        boolean stopped;
        try {
            EditionMetrics.recordStopAttempt(app, reason);
            int before = ScreenTimeoutController.currentTimeout(app);
            // Read before restore, which deletes the saved value on success. This lets the record
            // compare the target with the result, e.g. 30000 and 30000.
            int target = ScreenTimeoutController.lastOriginalTimeout(app);
            String restore = ScreenTimeoutController.restore(app);
            int after = ScreenTimeoutController.currentTimeout(app);
            EditionMetrics.recordRestore(app, restore, target, after);
            // "nothing_to_restore" is kept out of the restore counts, so only real write attempts
            // score as a success or failure.
            if (!"nothing_to_restore".equals(restore)) EditionMetrics.recordTimeoutRestore(app, "restored".equals(restore));
            // Only a failed write keeps the session. With nothing saved, the stop still succeeds
            // and leaves the timeout as it is, e.g. Integer.MAX_VALUE.
            stopped = !"restore_failed".equals(restore);
            if (stopped) {
                AppState.setRequested(app, false);
                ModePreferences.clearSession(app);
                ModeAutomation.armEnd(app);
            }
            EditionMetrics.recordStopResult(app, reason, stopped);
            // A success is logged as "disabled"; a failure carries the restore result,
            // "restore_failed".
            EditionMetrics.recordModeChange(app, false, stopped ? "disabled" : restore, before, after);
        } finally {
            BUSY.set(false);
        }
        if (stopped) AwakeRuleEngine.onModeStopped(app, reason);
        notifyStateChanged(app);
        return stopped;
    }

    /**
     * A snapshot only; another thread may claim or release the guard right after it is read.
     */
    static boolean transitionBusy() {
        return BUSY.get();
    }

    /**
     * Both the stored request and the live system value must agree. If the timeout was changed
     * elsewhere, this is false, and requestStart would apply it again.
     */
    static boolean isActive(Context context) {
        return AppState.isRequested(context) && ScreenTimeoutController.isApplied(context);
    }

    /** Run after a reboot: source "boot" from BOOT_COMPLETED. */
    static void recover(Context context, String source) {
        Context app = context.getApplicationContext();
        int before = ScreenTimeoutController.currentTimeout(app);
        String result;
        // The four outcomes are: requested and applied; requested but lost, which is reapplied if
        // writing is allowed; the awake value without a request, which is restored; and neither,
        // which gives "inactive_clean".
        if (AppState.isRequested(app)) {
            if (ScreenTimeoutController.isApplied(app)) {
                result = "already_active";
                // The session record resumes under the stored owner.
                EditionMetrics.ensureActiveSession(app, AwakeRulePreferences.sessionOwner(app));
            } else if (!ScreenTimeoutController.canWrite(app)) {
                result = "permission_missing";
            } else {
                // apply keeps an original timeout that is already saved. A value changed while
                // requested, e.g. 15000, is overwritten, and the later stop still restores the
                // saved 30000.
                result = ScreenTimeoutController.apply(app) ? "timeout_reapplied" : "timeout_write_failed";
            }
            // Alarms do not survive a reboot, so a timed session's end is set again.
            ModeAutomation.armEnd(app);
        } else if (ScreenTimeoutController.isApplied(app)) {
            // The result is whatever restore reports: "restored", "nothing_to_restore" or
            // "restore_failed".
            result = ScreenTimeoutController.restore(app);
        } else {
            result = "inactive_clean";
        }
        EditionMetrics.recordRecovery(app, source, result, before, ScreenTimeoutController.currentTimeout(app));
        EditionMetrics.recordBootRecovery(app, source, EditionMetrics.recovered(result));
        // The rules are reconciled only after the timeout is settled, so they see the recovered
        // state.
        AwakeRuleEngine.reconcile(app, source);
        notifyStateChanged(app);
    }

    /** Posts the ongoing notification while keep-awake is requested, and clears it otherwise. */
    static void notifyStateChanged(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The cancel comes before the permission check, so a stop clears the notification even
        // without POST_NOTIFICATIONS.
        if (!AppState.isRequested(context)) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Without the permission nothing is posted, but the session itself keeps running.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        manager.createNotificationChannel(channel);
        long endsAt = ModePreferences.endsAt(context);
        // A charging owner wins first, then a timed end shown in the device's time format, then
        // the plain text.
        String text = "charging".equals(AwakeRulePreferences.sessionOwner(context))
                ? context.getString(R.string.notification_text_charging)
                : endsAt > 0 ? context.getString(R.string.notification_text_until, DateFormat.getTimeFormat(context).format(new Date(endsAt)))
                : context.getString(R.string.notification_text);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .addAction(action(context, R.drawable.ic_stop, R.string.notification_stop, ScreenAwakeActionReceiver.ACTION_STOP, 1));
        // Extend and infinite are offered only for a timed session, giving three actions instead
        // of one.
        if (endsAt > 0) {
            builder.addAction(action(context, R.drawable.ic_notification, R.string.notification_extend, ScreenAwakeActionReceiver.ACTION_EXTEND, 2))
                    .addAction(action(context, R.drawable.ic_notification, R.string.notification_infinite, ScreenAwakeActionReceiver.ACTION_INFINITE, 3));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Each action is a broadcast to ScreenAwakeActionReceiver with its own request code.
     * FLAG_IMMUTABLE stops the sender from altering the intent.
     */
    private static Notification.Action action(Context context, int icon, int title, String intentAction, int requestCode) {
        Intent intent = new Intent(context, ScreenAwakeActionReceiver.class).setAction(intentAction);
        return new Notification.Action.Builder(Icon.createWithResource(context, icon), context.getString(title),
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)).build();
    }
}
