/*
 * The keep-awake session: the charging setting, when the session started and when it ends
 * (wall-clock milliseconds; 0 means no session or no time limit).
 */
package com.talnotia.screenawake;

import android.content.Context;

final class ModePreferences {
    private ModePreferences() {
    }

    static boolean chargingEnabled(Context context) {
        return AwakeSettings.prefs(context).getBoolean("charging_enabled", false);
    }

    static long startedAt(Context context) {
        return AppState.state(context).getLong("session_started_at", 0L);
    }

    static long ageMillis(Context context) {
        long startedAt = startedAt(context);
        return startedAt <= 0 ? 0L : Math.max(0L, System.currentTimeMillis() - startedAt);
    }

    static long endsAt(Context context) {
        return AppState.state(context).getLong("session_ends_at", 0L);
    }

    static void setEndsAt(Context context, long endsAt) {
        AppState.state(context).edit().putLong("session_ends_at", endsAt).commit();
    }

    static void startSession(Context context) {
        AppState.state(context).edit().putLong("session_started_at", System.currentTimeMillis()).commit();
    }

    static void clearSession(Context context) {
        AppState.state(context).edit().remove("session_started_at").remove("session_ends_at").commit();
    }
}
