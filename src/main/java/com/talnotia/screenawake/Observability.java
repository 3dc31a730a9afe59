/*
 * Extended telemetry, off until the user opts in. While it is on, update, mode and recovery
 * events are queued (the oldest dropped past MAX_QUEUE) in the private "screen_awake_observability"
 * file, and scheduleUpload posts the queue to OBSERVABILITY_ENDPOINT on one background thread.
 * The server answers {"accepted": n}; the first n queued events are then dropped. Every attempt
 * records its time and a short result, as TelemetryManager did.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Observability {
    static final int MAX_QUEUE = 200;
    /** The upload address; BuildConfig's, unless a test points it at this machine. */
    static String endpoint = BuildConfig.OBSERVABILITY_ENDPOINT;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private Observability() {
    }

    static void recordUpdate(Context context, String name, String result, String targetVersion, String reason,
                             String stage, long durationMs) {
        enqueue(context, name, result, event -> event.put("targetVersion", targetVersion).put("reason", reason)
                .put("stage", stage).put("durationMs", durationMs));
    }

    static void recordModeResult(Context context, String action, String source, boolean success, String result) {
        enqueue(context, "mode." + action, result, event -> event.put("source", source).put("success", success));
    }

    static void recordRecovery(Context context, String category, String source, boolean success, String result) {
        enqueue(context, "recovery." + category, result, event -> event.put("source", source).put("success", success));
    }

    static boolean isExtendedEnabled(Context context) {
        return preferences(context).getBoolean("extended_enabled", false);
    }

    /** Turning it off also drops the queued events. */
    static synchronized void setExtendedEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = preferences(context).edit().putBoolean("extended_enabled", enabled);
        if (!enabled) editor.remove("queue");
        editor.commit();
    }

    static void scheduleUpload(Context context) {
        Context app = context.getApplicationContext();
        if (!isExtendedEnabled(app)) return;
        EXECUTOR.execute(() -> upload(app));
    }

    static synchronized Snapshot snapshot(Context context) {
        SharedPreferences prefs = preferences(context);
        return new Snapshot(isExtendedEnabled(context), prefs.getLong("last_upload_at", 0L),
                prefs.getString("last_upload_result", "never"), queue(prefs).length());
    }

    private static void upload(Context context) {
        JSONArray batch;
        synchronized (Observability.class) {
            batch = queue(preferences(context));
        }
        String result;
        try {
            byte[] body = new JSONObject().put("appId", BuildConfig.OBS_APP_ID)
                    .put("environment", BuildConfig.OBS_ENVIRONMENT).put("edition", BuildConfig.OBS_EDITION)
                    .put("version", BuildConfig.VERSION_NAME).put("androidApi", Build.VERSION.SDK_INT)
                    .put("events", batch).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
                int accepted;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    in.transferTo(text);
                    accepted = Math.min(batch.length(), new JSONObject(text.toString(StandardCharsets.UTF_8.name())).optInt("accepted", 0));
                }
                synchronized (Observability.class) {
                    JSONArray queue = queue(preferences(context));
                    for (int i = 0; i < accepted && queue.length() > 0; i++) queue.remove(0);
                    preferences(context).edit().putString("queue", queue.toString()).commit();
                }
                result = "uploaded " + accepted;
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            result = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        }
        preferences(context).edit()
                .putLong("last_upload_at", System.currentTimeMillis())
                .putString("last_upload_result", result.length() <= 120 ? result : result.substring(0, 120))
                .commit();
    }

    private interface Fields {
        void fill(JSONObject event) throws JSONException;
    }

    private static synchronized void enqueue(Context context, String name, String result, Fields fields) {
        if (!isExtendedEnabled(context)) return;
        SharedPreferences prefs = preferences(context);
        JSONArray queue = queue(prefs);
        try {
            JSONObject event = new JSONObject().put("name", name).put("result", result).put("at", System.currentTimeMillis());
            fields.fill(event);
            queue.put(event);
        } catch (JSONException ignored) {
            return;
        }
        while (queue.length() > MAX_QUEUE) queue.remove(0);
        prefs.edit().putString("queue", queue.toString()).commit();
    }

    private static JSONArray queue(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString("queue", "[]"));
        } catch (JSONException damaged) {
            return new JSONArray();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("screen_awake_observability", Context.MODE_PRIVATE);
    }

    static final class Snapshot {
        final boolean extendedEnabled;
        final long lastUploadAt;
        final String lastUploadResult;
        final int queuedEvents;

        Snapshot(boolean extendedEnabled, long lastUploadAt, String lastUploadResult, int queuedEvents) {
            this.extendedEnabled = extendedEnabled;
            this.lastUploadAt = lastUploadAt;
            this.lastUploadResult = lastUploadResult;
            this.queuedEvents = queuedEvents;
        }
    }
}
