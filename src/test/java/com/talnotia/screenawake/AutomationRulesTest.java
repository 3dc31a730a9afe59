/*
 * The automation rules through AwakeRuleEngine, its alarms (AwakeRuleReceiver) and
 * PowerStateReceiver, on a wall clock in Asia/Tokyo; 2025-03-04 is a Tuesday.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each test sets its rules through AwakeSettings, moves the shadow clock, and drives receivers and
 * alarms by hand. It then reads the session owner, the suppression keys and the "rules_history"
 * log from AppState.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talnotia.screenawake")
public class AutomationRulesTest {
    private static final String REC = AwakeRuleReceiver.ACTION_RECONCILE, MAX = AwakeRuleReceiver.ACTION_MAX_AWAKE,
            PAUSE = AwakeRuleReceiver.ACTION_PAUSE_END;
    /**
     * Request codes of the rule alarms; alarm() matches an alarm by its code and action together.
     */
    private static final int SCHEDULE = 6201, LIMIT = 6202, PAUSE_END = 6203, RETRY = 6204;
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private Application app;
    /**
     * The JVM default zone, saved so tearDown can put it back for other tests.
     */
    private TimeZone zone;
    /**
     * Mirrors the last clock() value; wall() needs it to turn elapsed-realtime triggers into wall
     * time.
     */
    private long now;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Must be set before any t() call, since Calendar.getInstance reads the default zone.
        // Tokyo has no daylight saving, so every hour maps one to one.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The 30000 here is the value each stop is expected to restore.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    }

    @After public void tearDown() throws Exception {
        // BUSY is static and outlives the test, so a test that leaves it set would block every
        // transition in the next one.
        busy(false);
        TimeZone.setDefault(zone);
    }

    @Test public void scheduleStartsInItsWindowStopsAtItsEndAndAManualStopHoldsIt() throws Exception {
        // Minutes since midnight: 1320 is 22:00 and 360 is 06:00, an overnight window.
        window(1320, 360);
        clock(t(4, 23, 0));
        // The ".BACKUP" action also runs a reconcile pass.
        send(new Intent(REC + ".BACKUP").setClass(app, AwakeRuleReceiver.class));
        assertEquals("schedule", owner());
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // 23:00 Tuesday plus 7 hours gives the window's end, 06:00 on the 5th.
        assertEquals(t(5, 6, 0), wall(REC, SCHEDULE));
        fireAt(REC, SCHEDULE);
        assertFalse(AppState.isRequested(app));
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(log().contains("schedule=window_end"));
        fireAt(REC, SCHEDULE); // the pass 1.5 s after the stop arms the next start
        assertEquals(t(5, 22, 0), wall(REC, SCHEDULE));
        fireAt(REC, SCHEDULE);
        assertEquals("schedule", owner());
        clock(t(5, 22, 10));
        // A manual stop at 22:10 suppresses the schedule until that window's end, 06:00 on the
        // 6th.
        send(new Intent(ScreenAwakeActionReceiver.ACTION_STOP).setClass(app, ScreenAwakeActionReceiver.class));
        assertEquals(t(6, 6, 0), state().getLong("rules_schedule_suppressed_until", 0));
        // The pass after the manual stop leaves the session off, and the next schedule alarm waits
        // for the suppression to end.
        fireAt(REC, SCHEDULE);
        assertFalse(AppState.isRequested(app));
        assertEquals(t(6, 6, 0), wall(REC, SCHEDULE));
    }

    @Test public void chargingOwnsTheSessionWhilePluggedAndTakesOverFromTheSchedule() throws Exception {
        set("charging_enabled", true);
        clock(t(4, 12, 0));
        power(AC, Intent.ACTION_POWER_CONNECTED);
        assertEquals("charging", owner());
        send(new Intent(ScreenAwakeActionReceiver.ACTION_STOP).setClass(app, ScreenAwakeActionReceiver.class));
        // A manual stop of a charging session sets a flag that the next unplug clears.
        assertTrue(state().getBoolean("rules_charging_suppressed", false));
        power(0, Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(state().getBoolean("rules_charging_suppressed", true));
        power(AC, Intent.ACTION_POWER_CONNECTED);
        assertEquals("charging", owner());
        power(0, Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(AppState.isRequested(app));
        // 11:00 to 13:00 holds the 12:00 clock, so the schedule starts. Plugging in then hands the
        // session to charging and logs the handoff.
        window(11 * 60, 13 * 60);
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertEquals("schedule", owner());
        power(AC, Intent.ACTION_POWER_CONNECTED);
        assertEquals("charging", owner());
        assertTrue(log().contains("stop=schedule / charging_handoff"));
    }

    @Test public void maxAwakeStopsAnOldSessionAndRearmsForAYoungOne() throws Exception {
        window(1320, 360);
        set("rules_max_minutes", 30);
        clock(t(4, 23, 0));
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        // Started at 23:00 with a 30-minute limit, so the limit alarm is due at 23:30.
        assertEquals(t(4, 23, 30), wall(MAX, LIMIT));
        clock(t(4, 23, 20));
        // Fired early at 23:20, the session is only 20 minutes old, so it stays on and the alarm
        // is re-armed for 23:30.
        fire(MAX, LIMIT);
        assertTrue(AppState.isRequested(app));
        assertEquals(t(4, 23, 30), wall(MAX, LIMIT));
        clock(t(4, 23, 31));
        fire(MAX, LIMIT);
        assertFalse(AppState.isRequested(app));
        assertTrue(log().containsAll(List.of("max=schedule", "stop=schedule / max_time")));
        // A limit stop suppresses the schedule until the window's end, so the next schedule alarm
        // starts nothing.
        assertEquals(t(5, 6, 0), state().getLong("rules_schedule_suppressed_until", 0));
        fireAt(REC, SCHEDULE);
        assertFalse(AppState.isRequested(app));
    }

    @Test public void pauseHoldsTheRulesAndResumeStartsWhatApplies() {
        window(1320, 360);
        clock(t(4, 23, 0));
        AwakeRuleEngine.resumeAutomation(app);
        assertEquals("schedule", owner());
        // While paused, each assertPaused(true) also checks that the session stopped.
        AwakeRuleEngine.pauseAutomation(app, 0);
        assertPaused(true);
        AwakeRuleEngine.resumeAutomation(app);
        assertPaused(false);
        AwakeRuleEngine.pauseAutomation(app, 1);
        assertPaused(true);
        // Pausing for 1 at 23:00 sets the pause end to 00:00. When it fires, the schedule restarts
        // because the window still holds.
        assertEquals(t(5, 0, 0), wall(PAUSE, PAUSE_END));
        fireAt(PAUSE, PAUSE_END);
        assertPaused(false);
        // With no length given, a reconcile pass at 02:00 still leaves automation paused.
        AwakeRuleEngine.pauseAutomation(app);
        clock(t(5, 2, 0));
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertPaused(true);
        AwakeRuleEngine.resumeAutomation(app);
        assertPaused(false);
    }

    @Test public void summaryNamesTheRulesAndThePause() {
        assertEquals("No schedule · no time limit · charging ignored", AwakeRuleEngine.summary(app));
        // 365 is 06:05; the summary prints both ends as clock times.
        window(1320, 365);
        set("rules_max_minutes", 30);
        set("charging_enabled", true);
        assertEquals("Schedule 22:00–06:05 · at most 30 min · on while charging", AwakeRuleEngine.summary(app));
        AwakeRuleEngine.pauseAutomation(app);
        assertEquals("Schedule 22:00–06:05 · at most 30 min · on while charging · paused", AwakeRuleEngine.summary(app));
    }

    @Test public void batteryGuardRefusesAutomaticStartsBelowItUnlessCharging() {
        window(1320, 360);
        set("battery_guard", 20);
        clock(t(4, 23, 0));
        // With no plug at 19 percent, below the guard of 20, the scheduled start is refused.
        power(0, null, 19);
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertFalse(AppState.isRequested(app));
        power(0, null, 20);
        // 20 percent, equal to the guard, is enough.
        assertTrue(AwakeSafety.allowsStart(app));
        // Plugged in, even at 10 percent the guard does not hold back the start.
        power(AC, null, 10);
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertEquals("schedule", owner());
    }

    @Test public void overnightWindowBelongsToTheDayItStarts() {
        // Only Monday and Wednesday are off, so Tuesday the 4th keeps its window.
        window(1320, 360);
        set("rules_day_" + Calendar.MONDAY, false);
        set("rules_day_" + Calendar.WEDNESDAY, false);
        assertTrue(active(t(4, 23, 0)));
        // 05:59 on Wednesday still belongs to Tuesday's overnight window, while 06:00 is past its
        // end.
        assertTrue(active(t(5, 5, 59)));
        assertFalse(active(t(5, 6, 0)));
        assertFalse(active(t(5, 23, 0)));
        // 05:00 on Tuesday would belong to Monday's window, and Monday is off.
        assertFalse(active(t(4, 5, 0)));
        assertFalse(active(t(4, 21, 59)));
        assertEquals(t(5, 6, 0), AwakeRuleEngine.currentScheduleWindowEnd(app, t(4, 23, 0)));
        assertEquals(t(5, 6, 0), AwakeRuleEngine.currentScheduleWindowEnd(app, t(5, 5, 0)));
        window(9 * 60, 17 * 60);
        // Start is inclusive and end exclusive: 09:00 is in and 17:00 is out. Wednesday 10:00 is
        // out because Wednesday is off.
        assertTrue(active(t(4, 9, 0)));
        assertFalse(active(t(4, 17, 0)));
        assertFalse(active(t(5, 10, 0)));
    }

    @Test public void nextBoundaryIsTheNearestStartOrEndAfterTheGivenTime() {
        // With no schedule set, nextBoundary gives 0.
        assertEquals(0, AwakeRuleEngine.nextBoundary(app, t(4, 12, 0)));
        window(1320, 360);
        assertEquals(t(5, 6, 0), AwakeRuleEngine.nextBoundary(app, t(5, 5, 0)));
        // At exactly 06:00, the end does not count as after, so the next boundary is that
        // evening's 22:00.
        assertEquals(t(5, 22, 0), AwakeRuleEngine.nextBoundary(app, t(5, 6, 0)));
        assertEquals(t(6, 6, 0), AwakeRuleEngine.nextBoundary(app, t(5, 23, 0)));
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) set("rules_day_" + day, day == Calendar.TUESDAY);
        assertEquals(t(5, 6, 0), AwakeRuleEngine.nextBoundary(app, t(5, 5, 0)));
        // With only Tuesday on, 07:00 on Wednesday skips ahead to next Tuesday, the 11th, at
        // 22:00.
        assertEquals(t(11, 22, 0), AwakeRuleEngine.nextBoundary(app, t(5, 7, 0)));
    }

    @Test public void zeroLengthWindowCountsAsNoSchedule() {
        window(9 * 60, 17 * 60);
        clock(t(4, 8, 0));
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertEquals(t(4, 9, 0), wall(REC, SCHEDULE));
        set("rules_schedule_end", 9 * 60);
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertNull(alarm(REC, SCHEDULE));
        assertEquals(0, AwakeRuleEngine.nextBoundary(app, t(4, 8, 0)));
        clock(t(4, 9, 0));
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertFalse(AppState.isRequested(app));
        assertTrue(AwakeRuleEngine.summary(app).startsWith("No schedule"));
    }

    @Test public void busyTransitionDefersThePassAndTheLimit() throws Exception {
        window(1320, 360);
        set("rules_max_minutes", 30);
        clock(t(4, 23, 0));
        // A pass that meets a busy transition starts nothing and sets a retry alarm 5000 ms later.
        busy(true);
        send(new Intent(REC).setClass(app, AwakeRuleReceiver.class));
        assertFalse(AppState.isRequested(app));
        assertEquals(t(4, 23, 0) + 5000, wall(REC, RETRY));
        busy(false);
        fireAt(REC, RETRY);
        assertEquals("schedule", owner());
        // No backup retry is left once the retried pass succeeds.
        assertNull(alarm(REC + ".BACKUP", RETRY + 100_000));
        clock(t(4, 23, 31));
        busy(true);
        // A limit alarm that meets a busy transition keeps the session and re-arms itself 5000 ms
        // later.
        fire(MAX, LIMIT);
        assertTrue(AppState.isRequested(app));
        assertEquals(t(4, 23, 31) + 5000, wall(MAX, LIMIT));
    }

    private void assertPaused(boolean paused) {
        assertEquals(paused, AwakeRuleEngine.automationPaused(app));
        assertEquals(!paused, AppState.isRequested(app));
    }

    private boolean active(long at) { return AwakeRuleEngine.isScheduleActive(app, at); }

    /**
     * c.clear() zeroes seconds and milliseconds, so times compare exactly. The year and month are
     * fixed, and day is the day of March.
     */
    private static long t(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    private void clock(long at) {
        assertTrue(SystemClock.setCurrentTimeMillis(at));
        now = at;
    }

    private void window(int start, int end) {
        set("rules_schedule_enabled", true);
        set("rules_schedule_start", start);
        set("rules_schedule_end", end);
    }

    private void set(String key, Object value) {
        SharedPreferences.Editor e = AwakeSettings.prefs(app).edit();
        // Anything that is not a Boolean is cast to Integer, so other value types throw.
        if (value instanceof Boolean b) e.putBoolean(key, b); else e.putInt(key, (Integer) value);
        e.commit();
    }

    private SharedPreferences state() { return AppState.state(app); }

    private String owner() {
        // Asserting the request first makes the owner it returns refer to a live session.
        assertTrue(AppState.isRequested(app));
        return AwakeRulePreferences.sessionOwner(app);
    }

    private List<String> log() throws Exception {
        // Each history entry is flattened to "kind=detail", e.g. "schedule=window_end".
        JSONArray entries = new JSONArray(state().getString("rules_history", "[]"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            out.add(e.getString("kind") + "=" + e.getString("detail"));
        }
        return out;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast is only queued; idling the main looper runs the receivers before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void power(int plugged, String event) { power(plugged, event, 50); }

    private void power(int plugged, String event, int level) {
        // The level is out of a scale of 100, so it reads as a percentage. The sticky intent is
        // what isPlugged and the battery guard read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // With no event, only the sticky battery state changes and no plug broadcast is sent.
        if (event != null) send(new Intent(event));
        else shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm alarm(String action, int code) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ShadowPendingIntent p = shadowOf(a.operation);
            if (p.getRequestCode() == code && action.equals(p.getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** The wall-clock time the alarm is due, 0 when it is not set. */
    private long wall(String action, int code) {
        ScheduledAlarm a = alarm(action, code);
        // Converts an elapsed-realtime trigger to wall time using now; e.g. due 7 hours ahead of
        // elapsed time gives now plus 7 hours.
        return a == null ? 0 : a.triggerAtTime - SystemClock.elapsedRealtime() + now;
    }

    private void fire(String action, int code) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(action, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireAt(String action, int code) {
        // The clock moves to the due time first, so the receiver sees the moment the alarm was
        // meant for.
        clock(wall(action, code));
        fire(action, code);
    }

    private static void busy(boolean busy) throws Exception {
        // Reflection on the private guard simulates a transition in progress without running one.
        Field f = ScreenAwakeController.class.getDeclaredField("BUSY");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(busy);
    }
}
