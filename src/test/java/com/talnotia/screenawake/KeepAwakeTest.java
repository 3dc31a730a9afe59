/*
 * Drives the keep-awake paths end to end: button taps on MainActivity, a 30-minute timer and its
 * alarm, notification actions, boot recovery, a missing write permission and a stop with nothing
 * saved. Each test checks the system timeout, AppState and the one posted notification, then the
 * counts in the DiagnosticsStore and UsageStatsStore snapshots. setUp fixes the clock and a 30000
 * ms timeout, so timestamps and restore targets are known in advance.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

/** The keep-awake jobs, with the usage records checked through the stores' snapshots. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talnotia.screenawake")
public class KeepAwakeTest {
    /**
     * A fixed wall-clock start, so recorded times can be compared exactly.
     */
    private static final long T0 = 1_750_000_000_000L;
    private static final int MAX = Integer.MAX_VALUE;
    private static final long MIN = 60_000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this grant notifyStateChanged posts nothing, and note() would be null even while
        // a session runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SystemClock.setCurrentTimeMillis(T0);
        setTimeout(30000);
    }

    @Test
    public void primaryButtonTurnsOnAndOff() {
        MainActivity main = main();
        // The tap time that click returns must equal the recorded enable time.
        long on = click(main, R.id.primary_button);
        assertEquals(MAX, timeout());
        assertTrue(AppState.isRequested(app));
        assertEquals(30000, ScreenTimeoutController.lastOriginalTimeout(app));
        Notification note = note();
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // An untimed session shows only the stop action.
        assertEquals(1, note.actions.length);
        Intent stop = shadowOf(note.actions[0].actionIntent).getSavedIntent();
        assertEquals(ScreenAwakeActionReceiver.class.getName(), stop.getComponent().getClassName());
        assertEquals(ScreenAwakeActionReceiver.ACTION_STOP, stop.getAction());
        assertEquals(app.getString(R.string.turn_off), ((TextView) main.findViewById(R.id.primary_button)).getText().toString());
        DiagnosticsStore.Snapshot d = DiagnosticsStore.snapshot(app);
        // Result, then the timeout before and after, then the time of the tap.
        assertEquals("enabled 30000 " + MAX + " " + on, d.lastEnableResult + " " + d.lastEnableBefore + " " + d.lastEnableAfter + " " + d.lastEnableAt);

        // Ten minutes later, so the last session lasts 600000 ms.
        SystemClock.setCurrentTimeMillis(on + 10 * MIN);
        click(main, R.id.primary_button);
        assertEquals(30000, timeout());
        assertFalse(AppState.isRequested(app));
        assertNull(note());
        assertEquals(app.getString(R.string.turn_on), ((TextView) main.findViewById(R.id.primary_button)).getText().toString());
        d = DiagnosticsStore.snapshot(app);
        assertEquals("disabled " + MAX + " 30000 " + (on + 10 * MIN), d.lastDisableResult + " " + d.lastDisableBefore + " " + d.lastDisableAfter + " " + d.lastDisableAt);
        assertEquals("restored 30000 30000", d.lastRestoreResult + " " + d.lastRestoreTarget + " " + d.lastRestoreActual);
        // sessions started/completed, last session, enable/disable/restore reliability, app controls
        assertUsage("1 1 600000 1/1 1/1 1/1 app2");
    }

    @Test
    public void thirtyMinuteSessionEndsOnItsAlarm() {
        // The end is the tap time plus 1800000 ms.
        long end = click(main(), R.id.duration_30) + 30 * MIN;
        assertEquals(end, ModePreferences.endsAt(app));
        Notification note = note();
        assertEquals(app.getString(R.string.notification_text_until, DateFormat.getTimeFormat(app).format(new Date(end))),
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, note.actions.length);
        action(R.string.notification_extend);
        action(R.string.notification_infinite);
        ScheduledAlarm alarm = endAlarm();
        assertEquals(end, alarm.getTriggerAtMs());

        // The clock moves to the end before the alarm fires, so the recorded session lasts 1800000
        // ms.
        SystemClock.setCurrentTimeMillis(end);
        fire(alarm.operation);
        assertEquals(30000, timeout());
        assertFalse(AppState.isRequested(app));
        assertNull(note());
        // the stop's reason, as AwakeRuleEngine.onModeStopped records it last in the history
        assertTrue(AppState.state(app).getString("rules_history", "").replace("\\", "")
                .endsWith("\"stop\",\"detail\":\"app / timer\"}]"));
        assertEquals("disabled", DiagnosticsStore.snapshot(app).lastDisableResult);
        assertUsage("1 1 1800000 1/1 1/1 1/1 app2");
    }

    @Test
    public void notificationActionsExtendMakeInfiniteAndStop() {
        MainActivity main = main();
        // One extend on a 30-minute session moves its end to 60 minutes after the tap, and the end
        // alarm moves with it.
        long end = click(main, R.id.duration_30) + 60 * MIN;
        fire(action(R.string.notification_extend));
        assertEquals(end, ModePreferences.endsAt(app));
        assertEquals(end, endAlarm().getTriggerAtMs());

        // Infinite clears endsAt to 0 and removes the end alarm, so only the stop action is left.
        fire(action(R.string.notification_infinite));
        assertEquals(0L, ModePreferences.endsAt(app));
        assertNull(endAlarm());
        assertEquals(1, note().actions.length);
        assertEquals(MAX, timeout());

        fire(action(R.string.notification_stop));
        assertEquals(30000, timeout());
        assertFalse(AppState.isRequested(app));
        assertNull(note());
        // the resumed main screen follows a stop made elsewhere
        assertEquals(app.getString(R.string.turn_on), ((TextView) main.findViewById(R.id.primary_button)).getText().toString());
        assertEquals(1L, UsageStatsStore.snapshot(app).controlNotification);
        assertUsage("1 1 0 1/1 1/1 1/1 app1");
    }

    @Test
    public void bootReappliesRequestedSessionAndLeavesIdleClean() throws Exception {
        MainActivity main = main();
        // Changing the timeout behind the app while requested leaves the session requested but not
        // applied, so boot gives "timeout_reapplied" from 15000.
        click(main, R.id.primary_button);
        setTimeout(15000);
        boot();
        assertEquals(MAX, timeout());
        DiagnosticsStore.Snapshot d = DiagnosticsStore.snapshot(app);
        assertEquals("timeout_reapplied boot 15000 " + MAX, d.lastRecoveryResult + " " + d.lastRecoverySource
                + " " + d.lastRecoveryBefore + " " + d.lastRecoveryAfter);
        assertEquals("timeout_reapplied " + MAX, d.lastBootResult + " " + d.lastBootTimeout);
        UsageStatsStore.Snapshot u = UsageStatsStore.snapshot(app);
        assertEquals("1/1", u.bootSuccess + "/" + u.bootAttempts);

        // The stop restores 30000, not 15000, because apply kept the original saved before the
        // boot.
        click(main, R.id.primary_button);
        assertEquals(30000, timeout());
        boot();
        // With nothing requested and no awake value, the boot result is "inactive_clean".
        assertEquals("inactive_clean", DiagnosticsStore.snapshot(app).lastBootResult);
        assertEquals(timeout(), DiagnosticsStore.snapshot(app).lastBootTimeout);
        u = UsageStatsStore.snapshot(app);
        assertEquals("2/2", u.bootSuccess + "/" + u.bootAttempts);

        // off with the awake value left behind: restored, a success in usage and telemetry alike
        Observability.setExtendedEnabled(app, true);
        // A saved original plus the awake value without a request makes recover restore it.
        AppState.state(app).edit().putInt("original_timeout", 30000).commit();
        setTimeout(MAX);
        boot();
        assertEquals("restored 30000", DiagnosticsStore.snapshot(app).lastBootResult + " " + timeout());
        assertEquals(3L, UsageStatsStore.snapshot(app).bootSuccess);
        // The first queued telemetry event is the recovery one.
        JSONObject event = new JSONArray(app.getSharedPreferences("screen_awake_observability", 0).getString("queue", "")).getJSONObject(0);
        assertEquals("recovery.state_recovery restored true", event.getString("name") + " " + event.getString("result") + " " + event.getBoolean("success"));
    }

    @Test
    public void startWithoutWritePermissionIsRefusedAndOpensSettings() {
        // Denies WRITE_SETTINGS through app ops, so canWrite reports false and the start stops at
        // "permission_missing".
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = main();
        click(main, R.id.primary_button);
        assertEquals(30000, timeout());
        assertFalse(AppState.isRequested(app));
        assertNull(note());
        DiagnosticsStore.Snapshot d = DiagnosticsStore.snapshot(app);
        // Nothing was written, so the timeout is 30000 both before and after.
        assertEquals("permission_missing 30000 30000", d.lastEnableResult + " " + d.lastEnableBefore + " " + d.lastEnableAfter);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        assertEquals("package:com.talnotia.screenawake", opened.getDataString());
        UsageStatsStore.Snapshot u = UsageStatsStore.snapshot(app);
        assertEquals("0 1/1", u.sessionsStarted + " " + u.enableFailure + "/" + u.enableAttempts);
    }

    @Test
    public void stopWithNoSavedTimeoutStillEnds() {
        // With the awake value already in force, apply saves nothing, so lastOriginalTimeout stays
        // -1.
        setTimeout(MAX);
        MainActivity main = main();
        click(main, R.id.primary_button);
        assertEquals(-1, ScreenTimeoutController.lastOriginalTimeout(app));
        click(main, R.id.primary_button);
        assertFalse(AppState.isRequested(app));
        assertNull(note());
        DiagnosticsStore.Snapshot d = DiagnosticsStore.snapshot(app);
        // The stop still counts as "disabled", and the timeout is left at Integer.MAX_VALUE.
        assertEquals("disabled nothing_to_restore -1 " + MAX, d.lastDisableResult + " " + d.lastRestoreResult
                + " " + d.lastRestoreTarget + " " + d.lastRestoreActual);
        UsageStatsStore.Snapshot u = UsageStatsStore.snapshot(app);
        // restoreAttempts is 0 because "nothing_to_restore" is kept out of the restore counts.
        assertEquals("1 0 1/1", u.sessionsCompleted + " " + u.restoreAttempts + " " + u.disableSuccess + "/" + u.disableAttempts);
    }

    /** "started completed lastMs enable disable restore appN", each ratio success/attempts. */
    private void assertUsage(String expected) {
        UsageStatsStore.Snapshot u = UsageStatsStore.snapshot(app);
        assertEquals(expected, u.sessionsStarted + " " + u.sessionsCompleted + " " + u.lastSessionMs
                + " " + u.enableSuccess + "/" + u.enableAttempts + " " + u.disableSuccess + "/" + u.disableAttempts
                + " " + u.restoreSuccess + "/" + u.restoreAttempts + " app" + u.controlApp);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the view and gives the time of the tap (starting an activity moves the clock a little). */
    private long click(MainActivity main, int id) {
        // Read before the click, since starting an activity moves the shadow clock.
        long at = ShadowSystem.currentTimeMillis();
        main.findViewById(id).performClick();
        // Runs the broadcasts and main-thread work the click queued, such as the notification and
        // alarms.
        shadowOf(Looper.getMainLooper()).idle();
        return at;
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fire(PendingIntent operation) {
        try {
            operation.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means the action was never set up, so the test fails
            // there.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int timeout() {
        return ScreenTimeoutController.currentTimeout(app);
    }

    private void setTimeout(int ms) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ms);
    }

    private Notification note() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // All posts share one notification id, so more than one would mean a second notification.
        assertTrue(all.size() <= 1);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The posted notification's action with this title; it must send to ScreenAwakeActionReceiver. */
    private PendingIntent action(int title) {
        for (Notification.Action a : note().actions) {
            // contentEquals because the action title is a CharSequence and the resource is a
            // String.
            if (app.getString(title).contentEquals(a.title)) {
                assertEquals(ScreenAwakeActionReceiver.class.getName(),
                        shadowOf(a.actionIntent).getSavedIntent().getComponent().getClassName());
                return a.actionIntent;
            }
        }
        throw new AssertionError("no action " + app.getString(title));
    }

    /** The primary end alarm of a timed session, or null when none is set. */
    private ScheduledAlarm endAlarm() {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped before their saved intent is read.
            if (alarm.operation != null
                    && ModeAutomation.ACTION_END.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
