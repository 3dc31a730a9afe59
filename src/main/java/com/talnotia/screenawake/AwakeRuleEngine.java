/*
 * Decides when the keep-awake session starts or stops automatically, based on a daily schedule
 * window, charging, a maximum awake time and pause state, all read from preferences. reconcile is
 * the central pass, run from alarms and events; it stops sessions that rules own and starts one
 * when a rule applies and nothing holds it back. onModeStarted and onModeStopped record the
 * session owner, which reconcile uses to tell rule-owned sessions from manual ones. A manual stop
 * suppresses whichever rules are active at that moment, so the reconcile pass that follows does
 * not restart the session. Every alarm is set twice, as a primary and a backup PendingIntent, and
 * is delivered to AwakeRuleReceiver.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;

final class AwakeRuleEngine {
    private static final long RECONCILE_DELAY_MS = 1500L;
    /**
     * The codes are distinct, so each alarm kind gets its own PendingIntent even when two share an
     * action, as REQUEST_SCHEDULE and REQUEST_RETRY do for ACTION_RECONCILE.
     */
    private static final int REQUEST_SCHEDULE = 6201;
    private static final int REQUEST_MAX = 6202;
    private static final int REQUEST_PAUSE = 6203;
    private static final int REQUEST_RETRY = 6204;

    private AwakeRuleEngine() {}

    static void reconcile(Context context, String source) {
        Context app = context.getApplicationContext();
        // When a start or stop is still in progress, the pass is deferred by 5 s rather than
        // acting on a half-changed state.
        if (ScreenAwakeController.transitionBusy()) { retryReconcile(app); return; }
        // Cancels any pending retry, because this pass is running now.
        cancel(app, AwakeRuleReceiver.ACTION_RECONCILE, REQUEST_RETRY);
        String modeKey = AwakeRulePreferences.sessionOwner(app);
        // A global pause stops only sessions owned by the schedule or charging rules; manual
        // sessions keep running. If the stop is refused, the pass is retried.
        if (AwakeRulePreferences.globallyPaused(app) && AppState.isRequested(app) && ("schedule".equals(modeKey) || "charging".equals(modeKey))) {
            if (!ScreenAwakeController.requestStop(app, "rules_pause")) { retryReconcile(app); return; }
            return;
        }
        long now = System.currentTimeMillis();
        long pauseRemaining = AwakeRulePreferences.pauseRemaining(app);
        // Keeps an alarm at the moment the pause ends, so a reconcile pass runs then and
        // automation picks up again.
        if (pauseRemaining > 0) schedule(app, AwakeRuleReceiver.ACTION_PAUSE_END, REQUEST_PAUSE, now + pauseRemaining);
        else cancel(app, AwakeRuleReceiver.ACTION_PAUSE_END, REQUEST_PAUSE);

        AwakeRulePreferences.clearExpiredScheduleSuppression(app, now);
        // A window whose start equals its end has zero length and counts as no schedule.
        boolean scheduleConfigured = AwakeRulePreferences.scheduleEnabled(app)
                && AwakeRulePreferences.startMinute(app) != AwakeRulePreferences.endMinute(app);
        boolean scheduleActive = scheduleConfigured && isScheduleActive(app, now);
        if (scheduleConfigured) {
            scheduleNextBoundary(app, now);
        } else {
            cancel(app, AwakeRuleReceiver.ACTION_RECONCILE, REQUEST_SCHEDULE);
        }

        // The owner is read again because the pause branch above may have changed state.
        String owner = AwakeRulePreferences.sessionOwner(app);
        // A session started by the schedule is stopped once its window is over; sessions with any
        // other owner are left alone.
        if (AppState.isRequested(app) && "schedule".equals(owner) && !scheduleActive) {
            AwakeRuleHistory.record(app, "schedule", "window_end");
            ScreenAwakeController.requestStop(app, "schedule");
            return;
        }

        // While ScreenTimeoutController reports the timeout as applied, no automatic start is
        // tried.
        boolean suppressWhileActive = ScreenTimeoutController.isApplied(app);
        if (!AppState.isRequested(app) && !suppressWhileActive) {
            // Charging gets the first chance to start. If PowerStateReceiver.reconcile started a
            // session, the schedule branch is skipped.
            if (ModePreferences.chargingEnabled(app) && PowerStateReceiver.isPlugged(app)
                    && allowAutomaticStart(app, "charging")) {
                PowerStateReceiver.reconcile(app);
                if (AppState.isRequested(app)) return;
            }
            // A schedule start also needs canWrite; otherwise the window passes without a start,
            // and the next boundary alarm brings another pass.
            if (scheduleActive && ScreenTimeoutController.canWrite(app)
                    && allowAutomaticStart(app, "schedule")) {
                AwakeRuleHistory.record(app, "schedule", "window_start");
                ScreenAwakeController.requestStart(app, "schedule", 0, false);
                return;
            }
        }
        // The max-awake alarm is kept only while a session is requested.
        if (AppState.isRequested(app)) scheduleMaximum(app);
        else cancel(app, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX);
    }

    static void onModeStarted(Context context, String modeKey, boolean fromAutomation) {
        Context app = context.getApplicationContext();
        // Automation-started sessions are always owned by "charging", whatever modeKey is; a null
        // modeKey is stored as an empty owner.
        String owner = fromAutomation ? "charging" : (modeKey == null ? "" : modeKey);
        AwakeRulePreferences.setSessionOwner(app, owner);
        AwakeRuleHistory.record(app, "start", owner);
        scheduleMaximum(app);
        scheduleNextBoundary(app, System.currentTimeMillis());
    }

    static void onModeStopped(Context context, String reason) {
        Context app = context.getApplicationContext();
        // Read before clearSessionOwner below, so the history entry still names who owned the
        // session.
        String owner = AwakeRulePreferences.sessionOwner(app);
        long now = System.currentTimeMillis();
        // For manual stops, the schedule and charging rules active now are suppressed, so the
        // reconcile pass 1.5 s later does not start the session again.
        if (isManualStop(reason)) {
            suppressActiveRules(app, now);
            AwakeRuleHistory.record(app, "manual_pause", reason == null ? "" : reason);
        }
        AwakeRuleHistory.record(app, "stop", (owner == null || owner.isBlank() ? "unknown" : owner) + " / " + (reason == null ? "" : reason));
        AwakeRulePreferences.clearSessionOwner(app);
        cancel(app, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX);
        scheduleNextBoundary(app, now);
        // Shares REQUEST_SCHEDULE with the boundary alarm just set, so it reuses that
        // PendingIntent; the reconcile pass it triggers sets the boundary again.
        scheduleReconcileSoon(app);
    }

    /**
     * A global pause or AwakeSafety blocks every source. Charging is blocked by its flag and the
     * schedule by a timestamp; for example, if suppressed until now + 30 min, the result is false.
     * Any other source is allowed.
     */
    static boolean allowAutomaticStart(Context context, String source) {
        Context app = context.getApplicationContext();
        if (AwakeRulePreferences.globallyPaused(app) || !AwakeSafety.allowsStart(app)) return false;
        if ("charging".equals(source)) return !AwakeRulePreferences.chargingSuppressed(app);
        if ("schedule".equals(source)) {
            long now = System.currentTimeMillis();
            AwakeRulePreferences.clearExpiredScheduleSuppression(app, now);
            return AwakeRulePreferences.scheduleSuppressedUntil(app) <= now;
        }
        return true;
    }

    static void onPowerConnected(Context context) {
        Context app = context.getApplicationContext();
        // A schedule-owned session is stopped when power connects, so charging can take over.
        // "charging_handoff" is not an isManualStop reason, so no rule gets suppressed by this
        // stop.
        if (ModePreferences.chargingEnabled(app) && allowAutomaticStart(app, "charging")
                && AppState.isRequested(app) && "schedule".equals(AwakeRulePreferences.sessionOwner(app))) {
            AwakeRuleHistory.record(app, "charging", "handoff_from_schedule");
            ScreenAwakeController.requestStop(app, "charging_handoff");
        }
    }

    static void onPowerDisconnected(Context context) {
        Context app = context.getApplicationContext();
        // Unplugging lifts the charging hold, so the next plug-in can start a session again.
        AwakeRulePreferences.setChargingSuppressed(app, false);
        AwakeRuleHistory.record(app, "charging", "disconnected");
    }

    static boolean shouldCyclePresetAfterTileStop(Context context) {
        return "tile".equals(AwakeRulePreferences.sessionOwner(context));
    }

    /**
     * Scope 2 falls through to the else branch, which pauses until resumed.
     */
    static void pauseAutomation(Context context) { pauseAutomation(context, 2); }

    // scope: 0 = current window, 1 = one hour, otherwise until resumed
    static void pauseAutomation(Context context, int scope) {
        Context app = context.getApplicationContext();
        if (scope == 0) suppressActiveRules(app, System.currentTimeMillis());
        else if (scope == 1) AwakeRulePreferences.pauseForHour(app);
        else AwakeRulePreferences.pauseUntilResume(app);
        AwakeRuleHistory.record(app, "manual_pause", scope == 0 ? "window" : scope == 1 ? "hour" : "until_resume");
        // Stops first, then reconciles, so alarms and the owner reflect the new pause.
        if (AppState.isRequested(app)) ScreenAwakeController.requestStop(app, "rules_pause");
        reconcile(app, "rules_pause");
    }

    static void resumeAutomation(Context context) {
        Context app = context.getApplicationContext();
        // Clears all three holds (global pause, schedule suppression, charging suppression) before
        // re-evaluating.
        AwakeRulePreferences.clearPause(app);
        AwakeRulePreferences.suppressScheduleUntil(app, 0);
        AwakeRulePreferences.setChargingSuppressed(app, false);
        AwakeRuleHistory.record(app, "resume", "rules_screen");
        // Charging is re-evaluated before the general pass, so it can start first, as it does
        // inside reconcile.
        PowerStateReceiver.reconcile(app);
        reconcile(app, "manual_resume");
    }

    static boolean automationPaused(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        AwakeRulePreferences.clearExpiredScheduleSuppression(app, now);
        boolean scheduleHeld = AwakeRulePreferences.scheduleSuppressedUntil(app) > now;
        // A charging hold counts only while the device is plugged in.
        boolean chargingHeld = AwakeRulePreferences.chargingSuppressed(app) && PowerStateReceiver.isPlugged(app);
        return AwakeRulePreferences.globallyPaused(app) || scheduleHeld || chargingHeld;
    }

    static void onMaxAwakeAlarm(Context context) {
        Context app = context.getApplicationContext();
        if (!AppState.isRequested(app)) { cancel(app, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX); return; }
        int maxMinutes = AwakeRulePreferences.maxMinutes(app);
        long startedAt = ModePreferences.startedAt(app);
        if (maxMinutes <= 0 || startedAt <= 0) { cancel(app, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX); return; }
        long now = System.currentTimeMillis();
        // Remaining time is max minus session age. With max 30 and age 20 min, the deadline is now
        // + 10 min and the alarm is re-armed; with age 31 min, the deadline is already past and
        // the session stops.
        long deadline = now + maxMinutes * 60_000L - ModePreferences.ageMillis(app);
        if (deadline > now) { schedule(app, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX, deadline); return; }
        String owner = AwakeRulePreferences.sessionOwner(app);
        // Suppressing active rules keeps the schedule or charging rule from restarting the session
        // right after the limit stops it.
        suppressActiveRules(app, now);
        AwakeRuleHistory.record(app, "max", owner == null || owner.isBlank() ? "session" : owner);
        if (!ScreenAwakeController.requestStop(app, "max_time")) {
            // If the stop is refused while a session is still requested, the limit is retried in 5
            // s.
            if (AppState.isRequested(app)) schedule(app, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX, now + 5_000L);
        }
    }

    static String summary(Context context) {
        String schedule = AwakeRulePreferences.scheduleEnabled(context)
                && AwakeRulePreferences.startMinute(context) != AwakeRulePreferences.endMinute(context)
                ? context.getString(R.string.lite_rules_summary_schedule,
                timeText(AwakeRulePreferences.startMinute(context)),
                timeText(AwakeRulePreferences.endMinute(context)))
                : context.getString(R.string.lite_rules_summary_schedule_off);
        int maxMinutes = AwakeRulePreferences.maxMinutes(context);
        String max = maxMinutes > 0
                ? context.getString(R.string.lite_rules_summary_max, maxMinutes)
                : context.getString(R.string.lite_rules_summary_max_off);
        String charging = ModePreferences.chargingEnabled(context)
                ? context.getString(R.string.lite_rules_summary_charging_on)
                : context.getString(R.string.lite_rules_summary_charging_off);
        String summary = context.getString(R.string.lite_rules_summary, schedule, max, charging);
        if (automationPaused(context)) summary += " · " + context.getString(R.string.lite_rules_summary_paused);
        return summary;
    }

    /**
     * Day selection refers to the day the window starts. For 22:00–06:00 (1320–360), 23:00 Tuesday
     * is active if Tuesday is selected, and 05:00 Wednesday is active through the previous-day
     * check, again only if Tuesday is selected.
     */
    static boolean isScheduleActive(Context context, long at) {
        int start = AwakeRulePreferences.startMinute(context);
        int end = AwakeRulePreferences.endMinute(context);
        if (!AwakeRulePreferences.scheduleEnabled(context) || start == end) return false;
        Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(at);
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if (start < end) {
            return AwakeRulePreferences.daySelected(context, day) && minute >= start && minute < end;
        }
        if (minute >= start && AwakeRulePreferences.daySelected(context, day)) return true;
        Calendar previous = (Calendar) cal.clone(); previous.add(Calendar.DAY_OF_YEAR, -1);
        return minute < end && AwakeRulePreferences.daySelected(context, previous.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns the earliest window start or end strictly after the given time, or 0 when nothing is
     * scheduled. For 09:00–17:00 at 12:00 on a selected day, the start has passed, so today's
     * 17:00 is returned.
     */
    static long nextBoundary(Context context, long after) {
        if (!AwakeRulePreferences.scheduleEnabled(context)) return 0L;
        int start = AwakeRulePreferences.startMinute(context);
        int end = AwakeRulePreferences.endMinute(context);
        if (start == end) return 0L;
        long next = Long.MAX_VALUE;
        Calendar now = Calendar.getInstance(); now.setTimeInMillis(after);
        // Offsets -1 to 8 start with yesterday, whose overnight window may end today, and reach a
        // selected weekday even when only one day a week is selected.
        for (int offset = -1; offset <= 8; offset++) {
            Calendar day = (Calendar) now.clone(); day.add(Calendar.DAY_OF_YEAR, offset);
            int dayNumber = day.get(Calendar.DAY_OF_WEEK);
            if (!AwakeRulePreferences.daySelected(context, dayNumber)) continue;
            Calendar startAt = atMinute(day, start);
            if (startAt.getTimeInMillis() > after) next = Math.min(next, startAt.getTimeInMillis());
            Calendar endAt = atMinute(day, end);
            // For an overnight window, the end falls on the day after the start.
            if (start > end) endAt.add(Calendar.DAY_OF_YEAR, 1);
            if (endAt.getTimeInMillis() > after) next = Math.min(next, endAt.getTimeInMillis());
        }
        return next == Long.MAX_VALUE ? 0L : next;
    }

    static String timeText(int minute) {
        // Clamps into 0–1439 before formatting: 1500 becomes "23:59", -5 becomes "00:00" and 545
        // becomes "09:05".
        int safe = Math.max(0, Math.min(24 * 60 - 1, minute));
        return String.format(Locale.getDefault(), "%02d:%02d", safe / 60, safe % 60);
    }

    private static void suppressActiveRules(Context context, long now) {
        if (isScheduleActive(context, now)) {
            long end = currentScheduleWindowEnd(context, now);
            // The hold lasts until the window ends, or 60 s when that end is not after now.
            AwakeRulePreferences.suppressScheduleUntil(context, end > now ? end : now + 60_000L);
        }
        if (ModePreferences.chargingEnabled(context) && PowerStateReceiver.isPlugged(context)) {
            AwakeRulePreferences.setChargingSuppressed(context, true);
        }
    }

    private static boolean isManualStop(String reason) {
        // Stops for "schedule", "max_time", "rules_pause" and "charging_handoff" are not listed,
        // so they never set suppression here.
        return "app".equals(reason) || "tile".equals(reason)
                || "widget".equals(reason) || "notification".equals(reason)
                || "timer".equals(reason) || "external_change".equals(reason)
                || "edition_handoff".equals(reason);
    }

    static long currentScheduleWindowEnd(Context context, long at) {
        if (!isScheduleActive(context, at)) return 0L;
        int start = AwakeRulePreferences.startMinute(context);
        int end = AwakeRulePreferences.endMinute(context);
        Calendar now = Calendar.getInstance(); now.setTimeInMillis(at);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Calendar endAt = atMinute(now, end);
        // For 22:00–06:00, at 23:00 the end is tomorrow 06:00; at 05:00 it stays today's 06:00.
        if (start > end && minute >= start) endAt.add(Calendar.DAY_OF_YEAR, 1);
        return endAt.getTimeInMillis();
    }

    private static void scheduleMaximum(Context context) {
        int maxMinutes = AwakeRulePreferences.maxMinutes(context);
        long startedAt = ModePreferences.startedAt(context);
        if (maxMinutes <= 0 || startedAt <= 0) { cancel(context, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX); return; }
        long deadline = System.currentTimeMillis() + maxMinutes * 60_000L - ModePreferences.ageMillis(context);
        // A deadline already reached is handled at once by onMaxAwakeAlarm instead of setting an
        // alarm in the past.
        if (deadline <= System.currentTimeMillis()) { onMaxAwakeAlarm(context); return; }
        schedule(context, AwakeRuleReceiver.ACTION_MAX_AWAKE, REQUEST_MAX, deadline);
    }

    private static void scheduleNextBoundary(Context context, long now) {
        long next = nextBoundary(context, now);
        // nextBoundary returns 0 when nothing is scheduled, and that is at or before now, so the
        // boundary alarm is cancelled.
        if (next <= now) { cancel(context, AwakeRuleReceiver.ACTION_RECONCILE, REQUEST_SCHEDULE); return; }
        schedule(context, AwakeRuleReceiver.ACTION_RECONCILE, REQUEST_SCHEDULE, next);
    }

    static void retryReconcile(Context context) {
        schedule(context, AwakeRuleReceiver.ACTION_RECONCILE, REQUEST_RETRY,
                System.currentTimeMillis() + 5_000L);
    }
    private static void scheduleReconcileSoon(Context context) {
        schedule(context, AwakeRuleReceiver.ACTION_RECONCILE, REQUEST_SCHEDULE, System.currentTimeMillis() + RECONCILE_DELAY_MS);
    }

    private static Calendar atMinute(Calendar base, int minute) {
        Calendar out = (Calendar) base.clone();
        out.set(Calendar.HOUR_OF_DAY, minute / 60); out.set(Calendar.MINUTE, minute % 60);
        out.set(Calendar.SECOND, 0); out.set(Calendar.MILLISECOND, 0); return out;
    }

    private static void schedule(Context context, String action, int requestCode, long triggerAt) {
        // Converts a wall-clock target into an elapsedRealtime delay of at least 1 s. A target of
        // now + 500 ms, or any past time, fires about 1 s from now, and later wall-clock changes
        // do not move it.
        long elapsed = SystemClock.elapsedRealtime() + Math.max(1_000L, triggerAt - System.currentTimeMillis());
        AwakeAlarm.schedule(context, elapsed,
                pending(context, action, requestCode), pending(context, action + ".BACKUP", requestCode + 100_000));
    }
    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, AwakeRuleReceiver.class).setAction(action);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so rescheduling the same action
        // and code replaces the earlier one instead of adding another.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private static void cancel(Context context, String action, int requestCode) {
        // Both the primary and the backup must be cancelled; otherwise the backup would still
        // fire.
        alarm(context).cancel(pending(context, action, requestCode));
        alarm(context).cancel(pending(context, action + ".BACKUP", requestCode + 100_000));
    }
    private static AlarmManager alarm(Context context) { return context.getSystemService(AlarmManager.class); }
}
