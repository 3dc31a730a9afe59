/*
 * The diagnostics, statistics and support screens opened from the main screen, the
 * formatting their reports rest on, and the telemetry upload.
 */
package com.talnotia.screenawake;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the main, diagnostics and statistics screens under Robolectric by clicking views, idling
 * the main looper and reading each report TextView one "title: value" line at a time, then checks
 * the support dialog and the telemetry upload. Every test starts from a two-minute screen-off
 * timeout and a clock at noon, so timeout strings, timestamps and today's bucket come out the same
 * on each run. The helpers open the activity a button started from the intent it fired, and poll
 * the Observability snapshot until an upload records a later time. The upload test points
 * Observability.endpoint at a local HTTP server and puts the old value back in finally.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talnotia.screenawake")
public class ScreensTest {
    /**
     * The Robolectric application the app code runs in; settings, preferences, clipboard and
     * broadcasts all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's clock; noon today, as the day buckets are read with the real date. */
    private long now = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Before
    public void setUp() throws InterruptedException {
        // The start-up update check may queue a telemetry event: let it end first.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update-check")) t.join(60_000);
        // 120 000 ms is what the diagnostics report shows as "2 minutes (120000 ms)", the value
        // the expectations call "two".
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120_000);
        // The app's events take their time from this clock, so an event logged before the clock
        // moves formats as date(now).
        SystemClock.setCurrentTimeMillis(now);
    }

    /**
     * A fresh state first, then enable, disable and a boot broadcast, with the report read after
     * each step by clicking refresh. Enabling swaps the timeout for Integer.MAX_VALUE, shown as
     * "never times out", and saves two minutes as the timeout to restore.
     */
    @Test
    public void diagnosticsReportRefreshAndCopy() {
        MainActivity main = main();
        DiagnosticsActivity screen = open(main, R.id.diagnostics_button, DiagnosticsActivity.class);
        // Every event line ends with this suffix, because no step in this test moves the clock
        // away from now.
        String two = "2 minutes (120000 ms)", max = "never times out (2147483647 ms)", at = " · " + date(now);
        assertEquals("Version: 0.1.37\nDevice: " + Build.MANUFACTURER + ' ' + Build.MODEL + "\nAndroid: "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\nRequested: no\nActive: no"
                + "\nWrite settings permission: yes\nNotification permission: no\nCurrent timeout: " + two
                + "\nSaved timeout: unknown\n\nLast enabled: never\nLast disabled: never\nLast recovery: never"
                + "\nLast boot: never\nLast restore: never", text(screen, R.id.diagnostics_report));
        // First press turns keep-awake on; the open diagnostics screen shows it only after its
        // refresh button is clicked.
        click(main, R.id.primary_button);
        click(screen, R.id.diagnostics_refresh_button);
        String r = text(screen, R.id.diagnostics_report);
        assertEquals("yes", line(r, "Requested"));
        assertEquals("yes", line(r, "Active"));
        assertEquals(max, line(r, "Current timeout"));
        assertEquals(two, line(r, "Saved timeout"));
        assertEquals("enabled · " + two + " → " + max + at, line(r, "Last enabled"));
        click(main, R.id.primary_button);
        // After the second press has turned keep-awake off, the boot broadcast runs recovery while
        // the app is inactive, so both sides of the recorded change are two minutes; idle() lets
        // the receiver's queued main-thread work finish.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        click(screen, R.id.diagnostics_refresh_button);
        r = text(screen, R.id.diagnostics_report);
        assertEquals("disabled · " + max + " → " + two + at, line(r, "Last disabled"));
        assertEquals("inactive, clean · boot · " + two + " → " + two + at, line(r, "Last recovery"));
        assertEquals("inactive, clean · " + two + at, line(r, "Last boot"));
        assertEquals("restored · target " + two + ", actual " + two + at, line(r, "Last restore"));
        // The clipboard must hold the whole report exactly as shown.
        click(screen, R.id.diagnostics_copy_button);
        assertEquals(r, clip());
        assertEquals("Diagnostics copied", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two sessions, of 90 s and 150 s, give a total of 240 s = "4 min 0 s", an average of 2 min 0
     * s, and 2 min 30 s as both longest and last. The four presses are all app controls, hence "4
     * (100%)", and "Last opened" is the time the main screen was built.
     */
    @Test
    public void statisticsReportTelemetrySwitchCopyAndReset() throws Exception {
        MainActivity main = main();
        long opened = now;
        // Trace: start at now + 60 s, stop 90 s later; start again 60 s after that, stop 150 s
        // later, all still within today.
        for (long length : new long[] {90_000, 150_000}) {
            SystemClock.setCurrentTimeMillis(now += 60_000); // setup moved the clock a little
            click(main, R.id.primary_button);
            SystemClock.setCurrentTimeMillis(now += length);
            click(main, R.id.primary_button);
        }
        StatisticsActivity screen = open(main, R.id.statistics_button, StatisticsActivity.class);
        String period = "2 sessions, 4 min 0 s";
        assertEquals("Today: " + period + "\nLast 7 days: " + period + "\nLast 30 days: " + period
                + "\n\nSessions started: 2\nSessions completed: 2\nTotal time: 4 min 0 s\nCurrent session: none"
                + "\nAverage session: 2 min 0 s\nLongest session: 2 min 30 s\nLast session: 2 min 30 s"
                + "\n\nEnable reliability: 2 of 2 (100%)\nDisable reliability: 2 of 2 (100%)"
                + "\nBoot reliability: none\nRestore reliability: 2 of 2 (100%)\n\nApp controls: 4 (100%)"
                + "\nTile controls: 0 (0%)\nNotification controls: 0 (0%)\nLast opened: " + date(opened)
                + "\n\nExtended telemetry: off\nLast upload: never\nQueued events: 0", text(screen, R.id.statistics_report));

        // Switching extended telemetry on sets off an upload, and upload() waits until
        // lastUploadAt moves past its old value.
        upload(() -> click(screen, R.id.statistics_telemetry_switch));
        assertEquals("on", line(text(screen, R.id.statistics_report), "Extended telemetry"));
        click(main, R.id.primary_button); // queued: telemetry is on now
        // Refresh also sets off an upload; the looper is then run 1.5 s ahead so delayed
        // main-thread work lands before the report is read.
        upload(() -> click(screen, R.id.statistics_refresh_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String r = text(screen, R.id.statistics_report);
        Observability.Snapshot sent = Observability.snapshot(app);
        String upload = line(r, "Last upload");
        // "Last upload" is the upload time as date() formats it, a separator, then the stored
        // result text, which names the endpoint's host.
        assertEquals(date(sent.lastUploadAt) + " · " + sent.lastUploadResult, upload);
        assertTrue(upload, upload.contains("core-host.example"));
        assertEquals("1", line(r, "Queued events"));

        click(screen, R.id.statistics_copy_button);
        assertEquals(r, clip());
        assertEquals("Statistics copied", ShadowToast.getTextOfLatestToast());

        // Reset asks for confirmation; after the positive button, session, reliability and control
        // counts are zero while the upload line and the queue stay as they were.
        click(screen, R.id.statistics_reset_button);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Statistics reset", ShadowToast.getTextOfLatestToast());
        r = text(screen, R.id.statistics_report);
        assertEquals("0", line(r, "Sessions started"));
        assertEquals("none", line(r, "Enable reliability"));
        assertEquals("0 (0%)", line(r, "App controls"));
        assertEquals(upload, line(r, "Last upload"));
        assertEquals("1", line(r, "Queued events"));

        // Switching telemetry off leaves the queue empty.
        click(screen, R.id.statistics_telemetry_switch);
        r = text(screen, R.id.statistics_report);
        assertEquals("off", line(r, "Extended telemetry"));
        assertEquals("0", line(r, "Queued events"));
    }

    /**
     * The dialog text lists only app name, version, API level and screen; the neutral button
     * copies it, and the positive button starts an ACTION_VIEW whose query parameters repeat those
     * fields with a screen key. Opened from the diagnostics screen, the screen becomes "Settings"
     * and "screen-awake-settings".
     */
    @Test
    public void supportDialogOpenCopyAndNoBrowser() {
        MainActivity main = main();
        click(main, R.id.support_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String ticket = "Screen Awake Full\n0.1.37 (38)\nAndroid API " + Build.VERSION.SDK_INT
                + "\nScreen: Screen Awake\nOnly the lines above are shared, and only when you send them.";
        assertEquals(ticket, shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(ticket, clip());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("Screen Awake Full", uri.getQueryParameter("sourceName"));
        assertEquals("0.1.37", uri.getQueryParameter("version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), uri.getQueryParameter("androidVersion"));
        assertEquals("screen-awake-home", uri.getQueryParameter("screen"));

        DiagnosticsActivity diagnostics = open(main, R.id.diagnostics_button, DiagnosticsActivity.class);
        SupportEntry.open(diagnostics);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("\nScreen: Settings\n"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("screen-awake-settings", shadowOf(diagnostics).getNextStartedActivity().getData().getQueryParameter("screen"));

        // With checkActivities on, Robolectric's startActivity fails when no activity matches the
        // intent, so the positive button must fall back to a toast.
        shadowOf(app).checkActivities(true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No app can open the support page", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Trace of the cases: 60 000 ms is a whole minute, shown as "1 minutes"; 90 000 ms is not, but
     * is whole seconds, shown as "90 seconds"; 61 500 ms is neither and stays in ms; 0 gives "0
     * ms"; a negative value gives "unknown".
     */
    @Test
    public void timeoutFormats() {
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        Object[] cases = {60_000, "1 minutes (60000 ms)", 90_000, "90 seconds (90000 ms)", 61_500, "61500 ms",
                0, "0 ms", -5, "unknown"};
        for (int i = 0; i < cases.length; i += 2) {
            Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (Integer) cases[i]);
            click(screen, R.id.diagnostics_refresh_button);
            assertEquals(cases[i + 1], line(text(screen, R.id.diagnostics_report), "Current timeout"));
        }
    }

    @Test
    public void durationsRatiosAndControlShares() {
        // Counters are written straight into the statistics preferences; commit() makes them
        // stored before the activity reads them at creation.
        app.getSharedPreferences("screen_awake_usage_stats", 0).edit()
                .putLong("sessions_completed", 4).putLong("total_active_ms", 600_000)
                .putLong("current_session_started_at", now - 59_500)
                .putLong("longest_session_ms", 90_061_000).putLong("last_session_ms", 3_661_999)
                .putLong("enable_attempts", 3).putLong("enable_success", 2)
                .putLong("boot_attempts", 3).putLong("boot_success", 1)
                .putLong("restore_attempts", 2).putLong("restore_success", 1)
                .putLong("control_app", 1).putLong("control_tile", 2).commit();
        String r = text(Robolectric.buildActivity(StatisticsActivity.class).setup().get(), R.id.statistics_report);
        // Trace: total 600 000 ms plus the running session's 59 500 ms is 659 500 ms, shown as "10
        // min 59 s" with the half second dropped; the average 600 000 / 4 = 150 000 ms uses
        // completed sessions only. 90 061 000 ms is 1 d 1 h 1 min 1 s and 3 661 999 ms is 1 h 1
        // min 1.999 s, both shown without seconds. Ratios round: 2 of 3 is 67%, 1 of 3 is 33%;
        // control shares divide by all 3 controls. Nothing was written for today's bucket or
        // disable attempts, hence "0 sessions, 0 s" and "none".
        String[] cases = {"Today", "0 sessions, 0 s", "Total time", "10 min 59 s", "Current session", "59 s",
                "Average session", "2 min 30 s", "Longest session", "1 d 1 h 1 min", "Last session", "1 h 1 min",
                "Enable reliability", "2 of 3 (67%)", "Disable reliability", "none", "Boot reliability", "1 of 3 (33%)",
                "Restore reliability", "1 of 2 (50%)", "App controls", "1 (33%)", "Tile controls", "2 (67%)",
                "Notification controls", "0 (0%)", "Last opened", "never"};
        for (int i = 0; i < cases.length; i += 2) assertEquals(cases[i], cases[i + 1], line(r, cases[i]));
    }

    @Test
    public void telemetryUploadDropsAcceptedEventsOnly() throws Exception {
        StringBuilder body = new StringBuilder();
        int[] status = {200};
        // Port 0 takes any free port, read back from getAddress() to build the endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Keeps the body of the latest request and answers that one event was accepted, with the
        // status from status[0]; the array lets the test change the status once the server runs.
        server.createContext("/", exchange -> {
            body.setLength(0);
            body.append(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] answer = "{\"accepted\": 1}".getBytes(UTF_8);
            exchange.sendResponseHeaders(status[0], answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String endpoint = Observability.endpoint;
        Observability.endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/observability";
        try {
            // Recorded before extended telemetry is on; this event is not in the batch sent below.
            Observability.recordModeResult(app, "start", "off", true, "enabled");
            Observability.setExtendedEnabled(app, true);
            // MAX_QUEUE + 1 events s0..sMAX_QUEUE go in; the queue keeps the newest MAX_QUEUE, so
            // the batch starts at s1, and after the server accepts one, MAX_QUEUE - 1 remain.
            for (int i = 0; i <= Observability.MAX_QUEUE; i++) Observability.recordModeResult(app, "start", "s" + i, true, "enabled");
            upload(() -> Observability.scheduleUpload(app));
            JSONObject sent = new JSONObject(body.toString());
            assertEquals("screen-awake", sent.getString("appId"));
            JSONArray events = sent.getJSONArray("events");
            assertEquals(Observability.MAX_QUEUE, events.length());
            assertEquals("s1", events.getJSONObject(0).getString("source"));
            assertEquals("uploaded 1", Observability.snapshot(app).lastUploadResult);
            assertEquals(Observability.MAX_QUEUE - 1, Observability.snapshot(app).queuedEvents);

            // A 503 is stored as "HTTP 503" and drops nothing from the queue.
            status[0] = 503;
            upload(() -> Observability.scheduleUpload(app));
            assertEquals("HTTP 503", Observability.snapshot(app).lastUploadResult);
            assertEquals(Observability.MAX_QUEUE - 1, Observability.snapshot(app).queuedEvents);
        } finally {
            Observability.endpoint = endpoint;
            server.stop(0);
        }
    }

    /** Moves the clock on, runs trigger and waits until an upload has recorded a later time. */
    private void upload(Runnable trigger) throws InterruptedException {
        // lastUploadAt comes from the app clock, so moving the clock 60 s first lets a new upload
        // be told apart from the one already recorded.
        long before = Observability.snapshot(app).lastUploadAt;
        SystemClock.setCurrentTimeMillis(now += 60_000);
        trigger.run();
        await(() -> Observability.snapshot(app).lastUploadAt > before);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and fails after 6 000 tries, about a minute.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 6_000);
            Thread.sleep(10);
        }
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Checks which activity the button's intent targets, then builds that activity with the same
     * intent so its extras reach it.
     */
    private static <T extends Activity> T open(Activity main, int button, Class<T> type) {
        click(main, button);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        // idle() after the click lets posted main-thread work finish before the caller reads
        // views.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The value of the report line "title: value". */
    private static String line(String report, String title) {
        // The ": " suffix keeps a title from matching a longer title that starts with it; the
        // first matching line wins.
        for (String line : report.split("\n")) if (line.startsWith(title + ": ")) return line.substring(title.length() + 2);
        throw new AssertionError(title + " missing in\n" + report);
    }

    private static String date(long at) {
        // Medium date and time in the default locale; the expected report strings rest on the app
        // formatting times the same way.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(at));
    }

    private String clip() {
        // Text of the first item of the primary clip, the last thing copied.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
