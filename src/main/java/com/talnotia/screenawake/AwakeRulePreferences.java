/*
 * What AwakeRuleEngine reads and keeps. The rule settings (schedule, days, max awake) live in
 * AwakeSettings under the keys the README lists; the session owner, the global pause and the
 * holds are state in the "screen_awake_state" file. Minutes count from midnight; days use
 * Calendar.DAY_OF_WEEK and are all selected by default.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

final class AwakeRulePreferences {
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private AwakeRulePreferences() {
    }

    static String sessionOwner(Context context) {
        return AppState.state(context).getString("rules_session_owner", "");
    }

    static void setSessionOwner(Context context, String owner) {
        AppState.state(context).edit().putString("rules_session_owner", owner).commit();
    }

    static void clearSessionOwner(Context context) {
        AppState.state(context).edit().remove("rules_session_owner").commit();
    }

    /** The pause ends at rules_paused_until; Long.MAX_VALUE means until resumed. */
    static boolean globallyPaused(Context context) {
        return AppState.state(context).getLong("rules_paused_until", 0L) > System.currentTimeMillis();
    }

    /** What is left of a timed pause, 0 when there is none or it lasts until resumed. */
    static long pauseRemaining(Context context) {
        long until = AppState.state(context).getLong("rules_paused_until", 0L);
        return until == Long.MAX_VALUE ? 0L : Math.max(0L, until - System.currentTimeMillis());
    }

    static void pauseForHour(Context context) {
        AppState.state(context).edit().putLong("rules_paused_until", System.currentTimeMillis() + HOUR_MS).commit();
    }

    static void pauseUntilResume(Context context) {
        AppState.state(context).edit().putLong("rules_paused_until", Long.MAX_VALUE).commit();
    }

    static void clearPause(Context context) {
        AppState.state(context).edit().remove("rules_paused_until").commit();
    }

    static boolean scheduleEnabled(Context context) {
        return AwakeSettings.prefs(context).getBoolean("rules_schedule_enabled", false);
    }

    static int startMinute(Context context) {
        return AwakeSettings.prefs(context).getInt("rules_schedule_start", 22 * 60);
    }

    static int endMinute(Context context) {
        return AwakeSettings.prefs(context).getInt("rules_schedule_end", 6 * 60);
    }

    static boolean daySelected(Context context, int dayOfWeek) {
        return AwakeSettings.prefs(context).getBoolean("rules_day_" + dayOfWeek, true);
    }

    /** 0 = no limit. */
    static int maxMinutes(Context context) {
        return AwakeSettings.prefs(context).getInt("rules_max_minutes", 0);
    }

    static boolean chargingSuppressed(Context context) {
        return AppState.state(context).getBoolean("rules_charging_suppressed", false);
    }

    static void setChargingSuppressed(Context context, boolean suppressed) {
        AppState.state(context).edit().putBoolean("rules_charging_suppressed", suppressed).commit();
    }

    static long scheduleSuppressedUntil(Context context) {
        return AppState.state(context).getLong("rules_schedule_suppressed_until", 0L);
    }

    static void suppressScheduleUntil(Context context, long until) {
        AppState.state(context).edit().putLong("rules_schedule_suppressed_until", until).commit();
    }

    static void clearExpiredScheduleSuppression(Context context, long now) {
        SharedPreferences state = AppState.state(context);
        long until = state.getLong("rules_schedule_suppressed_until", 0L);
        if (until > 0 && until <= now) state.edit().remove("rules_schedule_suppressed_until").commit();
    }
}
