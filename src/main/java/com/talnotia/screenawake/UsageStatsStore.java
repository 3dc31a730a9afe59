/*
 * Records usage statistics for a keep-screen-awake feature in one private SharedPreferences file.
 * Lifetime counters live as long preferences, and per-day counters live in a JSON object keyed by
 * ISO local date and stored as a single string. Every record method is static synchronized and
 * follows the same pattern: read current values, stage the changes on one Editor, call touch and
 * saveDaily, then commit synchronously. Within this process, that keeps each read-modify-write
 * from interleaving with another. A session is open while its start timestamp key is positive; a
 * successful stop closes it and spreads its duration over local days. snapshot reads everything
 * back, adds the running session and builds 1, 7 and 30 day summaries.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
final class UsageStatsStore {
    /**
     * Recognised control sources. incrementControl, sourceDailyKey and normalizeSource treat any
     * other value, including null, as the app.
     */
    static final String SOURCE_APP = "app";
    static final String SOURCE_TILE = "tile";
    static final String SOURCE_NOTIFICATION = "notification";

    private static final String PREFS = "screen_awake_usage_stats";
    /**
     * Holds one JSON object mapping "yyyy-MM-dd" local dates to objects of camelCase counters such
     * as enableAttempts or activeMs.
     */
    private static final String KEY_DAILY = "daily_json";
    private static final String KEY_FIRST_EVENT_AT = "first_event_at";
    private static final String KEY_LAST_EVENT_AT = "last_event_at";
    private static final String KEY_LAST_APP_OPEN_AT = "last_app_open_at";
    /**
     * A value of zero or an absent key means no session is open; finalizeSession removes it to
     * close one.
     */
    private static final String KEY_CURRENT_SESSION_AT = "current_session_started_at";
    private static final String KEY_CURRENT_SESSION_SOURCE = "current_session_source";
    private static final String KEY_SESSIONS_STARTED = "sessions_started";
    private static final String KEY_SESSIONS_COMPLETED = "sessions_completed";
    private static final String KEY_TOTAL_ACTIVE_MS = "total_active_ms";
    private static final String KEY_LAST_SESSION_MS = "last_session_ms";
    private static final String KEY_LONGEST_SESSION_MS = "longest_session_ms";
    private static final String KEY_ENABLE_ATTEMPTS = "enable_attempts";
    private static final String KEY_ENABLE_SUCCESS = "enable_success";
    private static final String KEY_ENABLE_FAILURE = "enable_failure";
    private static final String KEY_DISABLE_ATTEMPTS = "disable_attempts";
    private static final String KEY_DISABLE_SUCCESS = "disable_success";
    private static final String KEY_DISABLE_FAILURE = "disable_failure";
    private static final String KEY_BOOT_ATTEMPTS = "boot_attempts";
    private static final String KEY_BOOT_SUCCESS = "boot_success";
    /**
     * Set when a plain "boot" recovery is attempted, so a later successful boot-prefixed retry can
     * still be counted as a boot success.
     */
    private static final String KEY_BOOT_PENDING = "boot_pending";
    private static final String KEY_RESTORE_ATTEMPTS = "restore_attempts";
    private static final String KEY_RESTORE_SUCCESS = "restore_success";
    private static final String KEY_RESTORE_FAILURE = "restore_failure";
    private static final String KEY_CONTROL_APP = "control_app";
    private static final String KEY_CONTROL_TILE = "control_tile";
    private static final String KEY_CONTROL_NOTIFICATION = "control_notification";

    /**
     * pruneDaily keeps today plus the 89 days before it.
     */
    private static final int DAILY_RETENTION_DAYS = 90;

    private UsageStatsStore() {
    }

    /**
     * Only stamps the open time and the event timestamps; it creates no daily entry.
     */
    static synchronized void recordAppOpen(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        SharedPreferences.Editor editor = prefs.edit()
                .putLong(KEY_LAST_APP_OPEN_AT, now);
        touch(prefs, editor, now);
        editor.commit();
    }

    /**
     * Counts an enable attempt in today's bucket and in the lifetime totals, plus one use of the
     * control that issued it.
     */
    static synchronized void recordStartAttempt(Context context, String source) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        JSONObject daily = daily(prefs);
        // day returns the nested object already placed inside daily, so the increments below
        // change daily and are persisted when saveDaily serialises it.
        JSONObject today = day(daily, dateFor(now));

        increment(today, "enableAttempts", 1L);
        increment(today, sourceDailyKey(source), 1L);

        SharedPreferences.Editor editor = prefs.edit();
        incrementPreference(prefs, editor, KEY_ENABLE_ATTEMPTS, 1L);
        incrementControl(prefs, editor, source);
        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * Counts the outcome of an enable. A success opens a session only when none is open, so a
     * repeated success does not restart the session timer or count another start.
     */
    static synchronized void recordStartResult(Context context, String source, boolean success) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        JSONObject daily = daily(prefs);
        JSONObject today = day(daily, dateFor(now));

        increment(today, success ? "enableSuccess" : "enableFailure", 1L);

        SharedPreferences.Editor editor = prefs.edit();
        incrementPreference(prefs, editor, success ? KEY_ENABLE_SUCCESS : KEY_ENABLE_FAILURE, 1L);
        // Reads the stored value, so a session opened by ensureActiveSession also blocks a second
        // start here.
        if (success && prefs.getLong(KEY_CURRENT_SESSION_AT, 0L) <= 0L) {
            editor.putLong(KEY_CURRENT_SESSION_AT, now)
                    .putString(KEY_CURRENT_SESSION_SOURCE, normalizeSource(source));
            incrementPreference(prefs, editor, KEY_SESSIONS_STARTED, 1L);
            increment(today, "sessionsStarted", 1L);
        }
        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * Opens a session without counting an enable attempt or success, and writes nothing at all if
     * a session is already open.
     */
    static synchronized void ensureActiveSession(Context context, String source) {
        SharedPreferences prefs = preferences(context);
        if (prefs.getLong(KEY_CURRENT_SESSION_AT, 0L) > 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        JSONObject daily = daily(prefs);
        JSONObject today = day(daily, dateFor(now));
        increment(today, "sessionsStarted", 1L);

        SharedPreferences.Editor editor = prefs.edit()
                .putLong(KEY_CURRENT_SESSION_AT, now)
                .putString(KEY_CURRENT_SESSION_SOURCE, normalizeSource(source));
        incrementPreference(prefs, editor, KEY_SESSIONS_STARTED, 1L);
        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * Mirrors recordStartAttempt for disabling; it bumps the same control counters, so those count
     * both enable and disable actions per source.
     */
    static synchronized void recordStopAttempt(Context context, String source) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        JSONObject daily = daily(prefs);
        JSONObject today = day(daily, dateFor(now));

        increment(today, "disableAttempts", 1L);
        increment(today, sourceDailyKey(source), 1L);

        SharedPreferences.Editor editor = prefs.edit();
        incrementPreference(prefs, editor, KEY_DISABLE_ATTEMPTS, 1L);
        incrementControl(prefs, editor, source);
        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * Takes no source. Only a success closes the session; after a failure the session stays open
     * and its time keeps accruing.
     */
    static synchronized void recordStopResult(Context context, boolean success) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        JSONObject daily = daily(prefs);
        JSONObject today = day(daily, dateFor(now));

        increment(today, success ? "disableSuccess" : "disableFailure", 1L);

        SharedPreferences.Editor editor = prefs.edit();
        incrementPreference(prefs, editor, success ? KEY_DISABLE_SUCCESS : KEY_DISABLE_FAILURE, 1L);
        if (success) {
            finalizeSession(prefs, editor, daily, now);
        }
        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * reason must not be null, because startsWith is called on it. Reasons that do not start with
     * "boot" are ignored entirely. Example: ("boot", false) adds a boot attempt and sets pending;
     * a later ("bootRetry", true) adds one boot success and clears pending, while a second such
     * call adds nothing.
     */
    static synchronized void recordBootRecovery(Context context, String reason, boolean success) {
        if (!reason.startsWith("boot")) {
            return;
        }

        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        JSONObject daily = daily(prefs);
        JSONObject today = day(daily, dateFor(now));
        SharedPreferences.Editor editor = prefs.edit();

        if ("boot".equals(reason)) {
            incrementPreference(prefs, editor, KEY_BOOT_ATTEMPTS, 1L);
            increment(today, "bootAttempts", 1L);
            editor.putBoolean(KEY_BOOT_PENDING, true);
        }
        // prefs reads the committed value, not the pending flag staged above, so the explicit
        // "boot" check is what lets a first successful boot count in the same call.
        if (success && ("boot".equals(reason) || prefs.getBoolean(KEY_BOOT_PENDING, false))) {
            incrementPreference(prefs, editor, KEY_BOOT_SUCCESS, 1L);
            increment(today, "bootSuccess", 1L);
            editor.putBoolean(KEY_BOOT_PENDING, false);
        }

        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * Every call counts one attempt and exactly one of success or failure, both daily and
     * lifetime.
     */
    static synchronized void recordTimeoutRestore(Context context, boolean success) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = preferences(context);
        JSONObject daily = daily(prefs);
        JSONObject today = day(daily, dateFor(now));

        increment(today, "restoreAttempts", 1L);
        increment(today, success ? "restoreSuccess" : "restoreFailure", 1L);

        SharedPreferences.Editor editor = prefs.edit();
        incrementPreference(prefs, editor, KEY_RESTORE_ATTEMPTS, 1L);
        incrementPreference(prefs, editor, success ? KEY_RESTORE_SUCCESS : KEY_RESTORE_FAILURE, 1L);
        touch(prefs, editor, now);
        saveDaily(editor, daily);
        editor.commit();
    }

    /**
     * Clears every key, including any open session and the daily JSON. It uses apply, so the write
     * happens asynchronously, unlike the commit used elsewhere.
     */
    static synchronized void reset(Context context) {
        preferences(context).edit().clear().apply();
    }

    /**
     * The open session's elapsed time is clamped to zero if the clock is now before its start.
     * Example: start 1,000,000 and now 1,060,000 give currentSession 60,000, so total = completed
     * + 60,000. Daily activeMs excludes the open session, because it is only added when the
     * session is finalised.
     */
    static synchronized Snapshot snapshot(Context context) {
        SharedPreferences prefs = preferences(context);
        long now = System.currentTimeMillis();
        long currentStart = prefs.getLong(KEY_CURRENT_SESSION_AT, 0L);
        long currentSession = currentStart > 0L ? Math.max(0L, now - currentStart) : 0L;
        long completed = prefs.getLong(KEY_TOTAL_ACTIVE_MS, 0L);

        return new Snapshot(
                prefs.getLong(KEY_FIRST_EVENT_AT, 0L),
                prefs.getLong(KEY_LAST_EVENT_AT, 0L),
                prefs.getLong(KEY_LAST_APP_OPEN_AT, 0L),
                prefs.getLong(KEY_SESSIONS_STARTED, 0L),
                prefs.getLong(KEY_SESSIONS_COMPLETED, 0L),
                completed + currentSession,
                completed,
                currentSession,
                prefs.getLong(KEY_LAST_SESSION_MS, 0L),
                prefs.getLong(KEY_LONGEST_SESSION_MS, 0L),
                prefs.getLong(KEY_ENABLE_ATTEMPTS, 0L),
                prefs.getLong(KEY_ENABLE_SUCCESS, 0L),
                prefs.getLong(KEY_ENABLE_FAILURE, 0L),
                prefs.getLong(KEY_DISABLE_ATTEMPTS, 0L),
                prefs.getLong(KEY_DISABLE_SUCCESS, 0L),
                prefs.getLong(KEY_DISABLE_FAILURE, 0L),
                prefs.getLong(KEY_BOOT_ATTEMPTS, 0L),
                prefs.getLong(KEY_BOOT_SUCCESS, 0L),
                prefs.getLong(KEY_RESTORE_ATTEMPTS, 0L),
                prefs.getLong(KEY_RESTORE_SUCCESS, 0L),
                prefs.getLong(KEY_RESTORE_FAILURE, 0L),
                prefs.getLong(KEY_CONTROL_APP, 0L),
                prefs.getLong(KEY_CONTROL_TILE, 0L),
                prefs.getLong(KEY_CONTROL_NOTIFICATION, 0L),
                dailySummary(prefs, 1),
                dailySummary(prefs, 7),
                dailySummary(prefs, 30));
    }

    /**
     * When no session is open, or the clock is before its start, the keys are cleared without
     * counting a completion or any duration.
     */
    private static void finalizeSession(
            SharedPreferences prefs,
            SharedPreferences.Editor editor,
            JSONObject daily,
            long now) {
        long start = prefs.getLong(KEY_CURRENT_SESSION_AT, 0L);
        if (start <= 0L || now < start) {
            editor.remove(KEY_CURRENT_SESSION_AT).remove(KEY_CURRENT_SESSION_SOURCE);
            return;
        }

        long durationMs = now - start;
        incrementPreference(prefs, editor, KEY_SESSIONS_COMPLETED, 1L);
        incrementPreference(prefs, editor, KEY_TOTAL_ACTIVE_MS, durationMs);
        editor.putLong(KEY_LAST_SESSION_MS, durationMs)
                .putLong(KEY_LONGEST_SESSION_MS, Math.max(prefs.getLong(KEY_LONGEST_SESSION_MS, 0L), durationMs))
                .remove(KEY_CURRENT_SESSION_AT)
                .remove(KEY_CURRENT_SESSION_SOURCE);

        // Duration is credited to each local day the session spans, while the completion is
        // counted on the day it ended.
        addDurationByDay(daily, start, now);
        increment(day(daily, dateFor(now)), "sessionsCompleted", 1L);
    }

    /**
     * Walks from start to end in steps that stop at each local midnight and adds each segment to
     * that date's activeMs. Example: 23:30 to 01:15 the next day credits 1,800,000 ms to the first
     * date and 4,500,000 ms to the second. The loop is capped at 370 segments, so time past that
     * is not credited.
     */
    private static void addDurationByDay(JSONObject daily, long startMs, long endMs) {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime cursor = Instant.ofEpochMilli(startMs).atZone(zone);
        ZonedDateTime end = Instant.ofEpochMilli(endMs).atZone(zone);

        for (int index = 0; cursor.isBefore(end) && index < 370; index++) {
            ZonedDateTime boundary = cursor.toLocalDate()
                    .plusDays(1)
                    .atStartOfDay(zone);
            ZonedDateTime segmentEnd = boundary.isBefore(end) ? boundary : end;
            // Clamped at zero so a zone shift around midnight cannot subtract time.
            long segmentMs = Math.max(0L, segmentEnd.toInstant().toEpochMilli() - cursor.toInstant().toEpochMilli());
            increment(day(daily, cursor.toLocalDate().toString()), "activeMs", segmentMs);
            cursor = segmentEnd;
        }
    }

    /**
     * Sums the counters for today and the previous days-1 local dates, skipping dates with no
     * entry. It re-parses the stored JSON on each call and does not add failure counts. sessions
     * sums sessionsStarted, not completions.
     */
    private static DailySummary dailySummary(SharedPreferences prefs, int days) {
        JSONObject daily = daily(prefs);
        LocalDate today = LocalDate.now();
        long sessions = 0L;
        long activeMs = 0L;
        long enableAttempts = 0L;
        long enableSuccess = 0L;
        long disableAttempts = 0L;
        long disableSuccess = 0L;
        long bootAttempts = 0L;
        long bootSuccess = 0L;
        long restoreAttempts = 0L;
        long restoreSuccess = 0L;

        for (int index = 0; index < days; index++) {
            // optLong yields zero for a key missing from a day's object.
            JSONObject value = daily.optJSONObject(today.minusDays(index).toString());
            if (value == null) {
                continue;
            }
            sessions += value.optLong("sessionsStarted");
            activeMs += value.optLong("activeMs");
            enableAttempts += value.optLong("enableAttempts");
            enableSuccess += value.optLong("enableSuccess");
            disableAttempts += value.optLong("disableAttempts");
            disableSuccess += value.optLong("disableSuccess");
            bootAttempts += value.optLong("bootAttempts");
            bootSuccess += value.optLong("bootSuccess");
            restoreAttempts += value.optLong("restoreAttempts");
            restoreSuccess += value.optLong("restoreSuccess");
        }
        return new DailySummary(
                days,
                sessions,
                activeMs,
                enableSuccess,
                enableAttempts,
                disableSuccess,
                disableAttempts,
                bootSuccess,
                bootAttempts,
                restoreSuccess,
                restoreAttempts);
    }

    /**
     * A missing key parses as "{}". Unparseable JSON yields an empty object, so the next save
     * replaces the stored daily data with only the new counts.
     */
    private static JSONObject daily(SharedPreferences prefs) {
        try {
            return new JSONObject(prefs.getString(KEY_DAILY, "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * Returns the existing nested day object or inserts an empty one. If the insert fails, the
     * returned object is detached and its updates are never saved.
     */
    private static JSONObject day(JSONObject daily, String date) {
        JSONObject value = daily.optJSONObject(date);
        if (value != null) {
            return value;
        }
        value = new JSONObject();
        try {
            daily.put(date, value);
        } catch (JSONException exception) {
            return new JSONObject();
        }
        return value;
    }

    /**
     * Missing keys start at zero, so the first increment of 1 stores 1. The result is clamped at
     * zero, and a JSONException drops the update.
     */
    private static void increment(JSONObject object, String key, long amount) {
        try {
            object.put(key, Math.max(0L, object.optLong(key) + amount));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Pruning runs before serialising, so the stored string never holds dates outside retention.
     */
    private static void saveDaily(SharedPreferences.Editor editor, JSONObject daily) {
        pruneDaily(daily);
        editor.putString(KEY_DAILY, daily.toString());
    }

    /**
     * Keys are copied into a list first so the object is not modified while its key iterator is in
     * use. With DAILY_RETENTION_DAYS of 90, the cutoff is 89 days before today, so a key 90 days
     * old is removed and one 89 days old is kept. Keys that do not parse as dates are removed as
     * well.
     */
    private static void pruneDaily(JSONObject daily) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = daily.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys);
        LocalDate cutoff = LocalDate.now().minusDays(DAILY_RETENTION_DAYS - 1L);
        for (String key : keys) {
            try {
                if (LocalDate.parse(key).isBefore(cutoff)) {
                    daily.remove(key);
                }
            } catch (RuntimeException ignored) {
                daily.remove(key);
            }
        }
    }

    /**
     * The first-event stamp is written only once, while it is unset; the last-event stamp is
     * rewritten on every call through the shared editor.
     */
    private static void touch(
            SharedPreferences prefs,
            SharedPreferences.Editor editor,
            long now) {
        if (prefs.getLong(KEY_FIRST_EVENT_AT, 0L) <= 0L) {
            editor.putLong(KEY_FIRST_EVENT_AT, now);
        }
        editor.putLong(KEY_LAST_EVENT_AT, now);
    }

    /**
     * Reads the committed value, not anything staged on editor, so each key may be incremented at
     * most once per editor or the earlier increment is lost. The result is clamped at zero.
     */
    private static void incrementPreference(
            SharedPreferences prefs,
            SharedPreferences.Editor editor,
            String key,
            long amount) {
        editor.putLong(key, Math.max(0L, prefs.getLong(key, 0L) + amount));
    }

    /**
     * Null or unknown sources fall through to the app counter.
     */
    private static void incrementControl(
            SharedPreferences prefs,
            SharedPreferences.Editor editor,
            String source) {
        String key = SOURCE_TILE.equals(source)
                ? KEY_CONTROL_TILE
                : SOURCE_NOTIFICATION.equals(source) ? KEY_CONTROL_NOTIFICATION : KEY_CONTROL_APP;
        incrementPreference(prefs, editor, key, 1L);
    }

    /**
     * Daily-bucket counterpart of incrementControl, with the same fallback to the app key.
     */
    private static String sourceDailyKey(String source) {
        if (SOURCE_TILE.equals(source)) {
            return "controlTile";
        }
        if (SOURCE_NOTIFICATION.equals(source)) {
            return "controlNotification";
        }
        return "controlApp";
    }

    /**
     * Stores a canonical source name, so a null or unknown source is saved as "app".
     */
    private static String normalizeSource(String source) {
        return SOURCE_TILE.equals(source) || SOURCE_NOTIFICATION.equals(source) ? source : SOURCE_APP;
    }

    /**
     * Uses the device's current zone and the ISO date form that LocalDate.toString also produces
     * in dailySummary and pruneDaily, so the keys match. A zone change can shift which date an
     * event lands on.
     */
    private static String dateFor(long timeMs) {
        return Instant.ofEpochMilli(timeMs)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString();
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Immutable values read in one synchronized call. Timestamps of zero mean the event was never
     * recorded, and totalActiveMs equals completedActiveMs plus currentSessionMs.
     */
    static final class Snapshot {
        final long firstEventAt;
        final long lastEventAt;
        final long lastAppOpenAt;
        final long sessionsStarted;
        final long sessionsCompleted;
        final long totalActiveMs;
        final long completedActiveMs;
        final long currentSessionMs;
        final long lastSessionMs;
        final long longestSessionMs;
        final long enableAttempts;
        final long enableSuccess;
        final long enableFailure;
        final long disableAttempts;
        final long disableSuccess;
        final long disableFailure;
        final long bootAttempts;
        final long bootSuccess;
        final long restoreAttempts;
        final long restoreSuccess;
        final long restoreFailure;
        final long controlApp;
        final long controlTile;
        final long controlNotification;
        /**
         * today, week and month hold the 1, 7 and 30 day summaries built by dailySummary.
         */
        final DailySummary today;
        final DailySummary week;
        final DailySummary month;

        Snapshot(
                long firstEventAt,
                long lastEventAt,
                long lastAppOpenAt,
                long sessionsStarted,
                long sessionsCompleted,
                long totalActiveMs,
                long completedActiveMs,
                long currentSessionMs,
                long lastSessionMs,
                long longestSessionMs,
                long enableAttempts,
                long enableSuccess,
                long enableFailure,
                long disableAttempts,
                long disableSuccess,
                long disableFailure,
                long bootAttempts,
                long bootSuccess,
                long restoreAttempts,
                long restoreSuccess,
                long restoreFailure,
                long controlApp,
                long controlTile,
                long controlNotification,
                DailySummary today,
                DailySummary week,
                DailySummary month) {
            this.firstEventAt = firstEventAt;
            this.lastEventAt = lastEventAt;
            this.lastAppOpenAt = lastAppOpenAt;
            this.sessionsStarted = sessionsStarted;
            this.sessionsCompleted = sessionsCompleted;
            this.totalActiveMs = totalActiveMs;
            this.completedActiveMs = completedActiveMs;
            this.currentSessionMs = currentSessionMs;
            this.lastSessionMs = lastSessionMs;
            this.longestSessionMs = longestSessionMs;
            this.enableAttempts = enableAttempts;
            this.enableSuccess = enableSuccess;
            this.enableFailure = enableFailure;
            this.disableAttempts = disableAttempts;
            this.disableSuccess = disableSuccess;
            this.disableFailure = disableFailure;
            this.bootAttempts = bootAttempts;
            this.bootSuccess = bootSuccess;
            this.restoreAttempts = restoreAttempts;
            this.restoreSuccess = restoreSuccess;
            this.restoreFailure = restoreFailure;
            this.controlApp = controlApp;
            this.controlTile = controlTile;
            this.controlNotification = controlNotification;
            this.today = today;
            this.week = week;
            this.month = month;
        }
    }

    /**
     * Sums of daily counters over the last days local dates. The constructor takes each success
     * count before its attempt count, so keep that argument order in mind when calling it.
     */
    static final class DailySummary {
        final int days;
        /**
         * Counts sessions started in the window, not sessions completed.
         */
        final long sessions;
        final long activeMs;
        final long enableSuccess;
        final long enableAttempts;
        final long disableSuccess;
        final long disableAttempts;
        final long bootSuccess;
        final long bootAttempts;
        final long restoreSuccess;
        final long restoreAttempts;

        DailySummary(
                int days,
                long sessions,
                long activeMs,
                long enableSuccess,
                long enableAttempts,
                long disableSuccess,
                long disableAttempts,
                long bootSuccess,
                long bootAttempts,
                long restoreSuccess,
                long restoreAttempts) {
            this.days = days;
            this.sessions = sessions;
            this.activeMs = activeMs;
            this.enableSuccess = enableSuccess;
            this.enableAttempts = enableAttempts;
            this.disableSuccess = disableSuccess;
            this.disableAttempts = disableAttempts;
            this.bootSuccess = bootSuccess;
            this.bootAttempts = bootAttempts;
            this.restoreSuccess = restoreSuccess;
            this.restoreAttempts = restoreAttempts;
        }
    }
}
