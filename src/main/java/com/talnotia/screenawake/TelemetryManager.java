/*
 * Uploads a usage report of counter deltas to a remote endpoint on one background thread, keeping
 * its progress in a private SharedPreferences file. scheduleUpload hands work to upload. upload
 * reuses a stored pending payload or has pendingOrCreate build one from the difference between
 * UsageStatsStore's current counters and the last acknowledged baseline, posts it, and on an
 * accepted reply calls acknowledge to move the snapshot into the baseline. Steps that build, clear
 * or read the stored report take the class lock, which resetUploadBaseline and uploadState also
 * use; the network call runs outside that lock. Every attempt records its time and a short result
 * string.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor blocks instances.
 */
final class TelemetryManager {
    private static final String ENDPOINT = "https://telemetry.example/api/screen-awake-usage";
    private static final String PREFS = "screen_awake_telemetry_state";
    private static final String KEY_PENDING = "pending_json";
    private static final String KEY_PENDING_TARGET = "pending_target_json";
    private static final String KEY_BASELINE = "baseline_json";
    private static final String KEY_BASELINE_AT = "baseline_at";
    private static final String KEY_LAST_UPLOAD_AT = "last_upload_at";
    private static final String KEY_LAST_UPLOAD_RESULT = "last_upload_result";
    /**
     * One worker thread runs uploads in submission order, so uploads queued here never send at the
     * same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private TelemetryManager() {
    }

    static void scheduleUpload(Context context) {
        // The application context is captured because the lambda runs later and may outlive the
        // caller.
        Context appContext = context.getApplicationContext();
        // With telemetry off nothing is queued; an upload already queued still runs, since the
        // setting is checked only here.
        if (!UsageStatsStore.isTelemetryEnabled(appContext)) {
            return;
        }
        EXECUTOR.execute(() -> upload(appContext));
    }

    /**
     * Clears every key, so the next report counts from zero counters and its period starts when it
     * is built, because no baseline time is stored; commit puts the clear on disk before
     * returning.
     */
    static synchronized void resetUploadBaseline(Context context) {
        preferences(context).edit()
                .remove(KEY_PENDING)
                .remove(KEY_PENDING_TARGET)
                .remove(KEY_BASELINE)
                .remove(KEY_BASELINE_AT)
                .remove(KEY_LAST_UPLOAD_AT)
                .remove(KEY_LAST_UPLOAD_RESULT)
                .commit();
    }

    /**
     * Snapshot for display: time 0 and result "never" until an attempt is recorded; pending is
     * true while a built report waits for acceptance.
     */
    static synchronized UploadState uploadState(Context context) {
        SharedPreferences prefs = preferences(context);
        return new UploadState(
                prefs.getLong(KEY_LAST_UPLOAD_AT, 0L),
                prefs.getString(KEY_LAST_UPLOAD_RESULT, "never"),
                !prefs.getString(KEY_PENDING, "").isEmpty()
        );
    }

    private static void upload(Context context) {
        String payload;
        // Building or reusing the payload is locked so a concurrent reset cannot interleave with
        // it; the lock is released before any network I/O.
        synchronized (TelemetryManager.class) {
            payload = pendingOrCreate(context);
            // Null or empty means nothing changed since the baseline or the JSON could not be
            // built; such an attempt records no time or result.
            if (payload == null || payload.isEmpty()) {
                return;
            }
        }
        String result;
        try {
            HttpURLConnection connection = open();
            try {
                byte[] body = payload.getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count without buffering the body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                // Error bodies come from the error stream, which may be null; readText turns that
                // into an empty string.
                String response = readText(status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                if (status < 200 || status >= 300) {
                    // A non-2xx status fails the attempt with the status and body as its message,
                    // and the pending report stays stored for a retry.
                    throw new IllegalStateException("HTTP " + status + " " + response);
                }
                JSONObject json = new JSONObject(response);
                // A 2xx reply still fails unless its JSON has accepted set to true; a body that is
                // not JSON throws here and is recorded the same way.
                if (!json.optBoolean("accepted", false)) {
                    throw new IllegalStateException("usage_report_not_accepted");
                }
                // The snapshot becomes the baseline only after acceptance, so a failed send leaves
                // the same report, with the same reportId, to be resent.
                synchronized (TelemetryManager.class) {
                    acknowledge(context);
                }
                result = "uploaded";
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            // The recorded result is the exception message, or the exception's class name when it
            // has none.
            result = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        }
        // Runs after success and failure alike; the result is cut to 120 characters, so a
        // 300-character HTTP error keeps its first 120.
        preferences(context).edit()
                .putLong(KEY_LAST_UPLOAD_AT, System.currentTimeMillis())
                .putString(KEY_LAST_UPLOAD_RESULT, result.length() <= 120 ? result : result.substring(0, 120))
                .apply();
    }

    // An unsent report is reused as is, so a retry resends the same reportId.
    private static String pendingOrCreate(Context context) {
        SharedPreferences prefs = preferences(context);
        String pending = prefs.getString(KEY_PENDING, "");
        if (!pending.isEmpty()) {
            return pending;
        }
        UsageStatsStore.TelemetryCounters current = UsageStatsStore.telemetryCounters(context);
        // A missing baseline parses as "{}", giving all-zero counters, so the first report holds
        // the full totals.
        UsageStatsStore.TelemetryCounters baseline = countersFromJson(prefs.getString(KEY_BASELINE, "{}"));
        // Each field is current minus baseline, floored at zero: sessions 7 against a baseline of
        // 4 gives 3, and 2 against 4 gives 0.
        UsageStatsStore.TelemetryCounters delta = subtract(current, baseline);
        // A report is built only when at least one field that isEmpty checks is non-zero.
        if (isEmpty(delta)) {
            return null;
        }
        long now = System.currentTimeMillis();
        // The period starts at the last acknowledgement, or at now when no baseline time is
        // stored, giving a zero-length period.
        long start = prefs.getLong(KEY_BASELINE_AT, now);
        JSONObject root = new JSONObject();
        JSONObject metrics = countersToJson(delta);
        try {
            root.put("schema", 1);
            root.put("reportId", UUID.randomUUID().toString());
            root.put("appVersion", BuildConfig.VERSION_NAME);
            root.put("versionCode", BuildConfig.VERSION_CODE);
            root.put("androidApi", Build.VERSION.SDK_INT);
            root.put("periodStartMs", start);
            root.put("periodEndMs", now);
            root.put("metrics", metrics);
        } catch (Exception error) {
            return null;
        }
        String payload = root.toString();
        // The payload and the current totals are stored together with commit, so acknowledge can
        // later set the baseline to exactly the totals this report was measured against, even if
        // counters have grown since.
        prefs.edit()
                .putString(KEY_PENDING, payload)
                .putString(KEY_PENDING_TARGET, countersToJson(current).toString())
                .commit();
        return payload;
    }

    /**
     * Runs under the class lock, only after an accepted upload. The stored target becomes the
     * baseline and now becomes the next period start; a missing target falls back to "{}", which
     * resets the baseline to zeros.
     */
    private static void acknowledge(Context context) {
        SharedPreferences prefs = preferences(context);
        String target = prefs.getString(KEY_PENDING_TARGET, "{}");
        prefs.edit()
                .putString(KEY_BASELINE, target)
                .putLong(KEY_BASELINE_AT, System.currentTimeMillis())
                .remove(KEY_PENDING)
                .remove(KEY_PENDING_TARGET)
                .commit();
    }

    private static HttpURLConnection open() throws Exception {
        // openConnection does not connect yet, so the settings below take effect before the body
        // is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Allows 10 s to connect and 20 s between reads; a timeout throws and is recorded as a
        // failed attempt.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Grouple-Client", "screen-awake");
        connection.setRequestProperty("User-Agent", "Screen-Awake/0.1.9-preview");
        return connection;
    }

    /**
     * Joins lines without their line breaks, which keeps the error message on one line.
     */
    private static String readText(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return text.toString();
        }
    }

    /**
     * Builds a new counters object and changes neither argument.
     */
    private static UsageStatsStore.TelemetryCounters subtract(
            UsageStatsStore.TelemetryCounters current,
            UsageStatsStore.TelemetryCounters baseline
    ) {
        return new UsageStatsStore.TelemetryCounters(
                positive(current.sessions - baseline.sessions),
                positive(current.activeMs - baseline.activeMs),
                positive(current.enableAttempts - baseline.enableAttempts),
                positive(current.enableSuccess - baseline.enableSuccess),
                positive(current.disableAttempts - baseline.disableAttempts),
                positive(current.disableSuccess - baseline.disableSuccess),
                positive(current.bootAttempts - baseline.bootAttempts),
                positive(current.bootSuccess - baseline.bootSuccess),
                positive(current.restoreAttempts - baseline.restoreAttempts),
                positive(current.restoreSuccess - baseline.restoreSuccess),
                positive(current.controlApp - baseline.controlApp),
                positive(current.controlTile - baseline.controlTile),
                positive(current.controlNotification - baseline.controlNotification)
        );
    }

    /**
     * Turns a negative difference, where a current counter is below its baseline, into zero.
     */
    private static long positive(long value) {
        return Math.max(0L, value);
    }

    /**
     * Success counters are not checked, so they are sent only when some attempt or other checked
     * field is non-zero.
     */
    private static boolean isEmpty(UsageStatsStore.TelemetryCounters c) {
        return c.sessions == 0 && c.activeMs == 0 &&
                c.enableAttempts == 0 && c.disableAttempts == 0 &&
                c.bootAttempts == 0 && c.restoreAttempts == 0 &&
                c.controlApp == 0 && c.controlTile == 0 && c.controlNotification == 0;
    }

    /**
     * Field names must match countersFromJson, because the stored baseline is read back through
     * it; if a put fails, an empty object is returned.
     */
    private static JSONObject countersToJson(UsageStatsStore.TelemetryCounters c) {
        JSONObject json = new JSONObject();
        try {
            json.put("sessions", c.sessions);
            json.put("activeMs", c.activeMs);
            json.put("enableAttempts", c.enableAttempts);
            json.put("enableSuccess", c.enableSuccess);
            json.put("disableAttempts", c.disableAttempts);
            json.put("disableSuccess", c.disableSuccess);
            json.put("bootAttempts", c.bootAttempts);
            json.put("bootSuccess", c.bootSuccess);
            json.put("restoreAttempts", c.restoreAttempts);
            json.put("restoreSuccess", c.restoreSuccess);
            json.put("controlApp", c.controlApp);
            json.put("controlTile", c.controlTile);
            json.put("controlNotification", c.controlNotification);
            return json;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * optLong gives 0 for absent keys, and a parse failure also yields all zeros, so a damaged
     * baseline makes the next report count from zero.
     */
    private static UsageStatsStore.TelemetryCounters countersFromJson(String raw) {
        try {
            JSONObject json = new JSONObject(raw == null ? "{}" : raw);
            return new UsageStatsStore.TelemetryCounters(
                    json.optLong("sessions"),
                    json.optLong("activeMs"),
                    json.optLong("enableAttempts"),
                    json.optLong("enableSuccess"),
                    json.optLong("disableAttempts"),
                    json.optLong("disableSuccess"),
                    json.optLong("bootAttempts"),
                    json.optLong("bootSuccess"),
                    json.optLong("restoreAttempts"),
                    json.optLong("restoreSuccess"),
                    json.optLong("controlApp"),
                    json.optLong("controlTile"),
                    json.optLong("controlNotification")
            );
        } catch (Exception ignored) {
            return new UsageStatsStore.TelemetryCounters(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * All state lives in one private preferences file that every method here shares.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Immutable snapshot that uploadState returns.
     */
    static final class UploadState {
        final long lastUploadAt;
        final String lastResult;
        final boolean pending;

        UploadState(long lastUploadAt, String lastResult, boolean pending) {
            this.lastUploadAt = lastUploadAt;
            this.lastResult = lastResult;
            this.pending = pending;
        }
    }
}
