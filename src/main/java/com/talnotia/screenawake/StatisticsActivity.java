/*
 * Shows a text report of usage statistics and telemetry state, rebuilt from `UsageStatsStore` and
 * `Observability` snapshots each time `refreshReport` runs. The report is refreshed on create, on
 * resume, after a confirmed reset, and from the refresh button or telemetry switch. Those last two
 * also schedule an upload and refresh again after 1.5 seconds so the upload outcome can appear.
 * The built text is kept in `report`, so the copy button puts exactly the displayed text on the
 * clipboard.
 */
package com.talnotia.screenawake;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class StatisticsActivity extends AwakeActivity {
    private TextView reportView;
    private Switch telemetrySwitch;
    /**
     * Holds the last built report text; `copyReport` reads it, so the copied text always matches
     * what `reportView` shows.
     */
    private String report = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_statistics);
        reportView = findViewById(R.id.statistics_report);
        telemetrySwitch = findViewById(R.id.statistics_telemetry_switch);
        Button refresh = findViewById(R.id.statistics_refresh_button);
        Button copy = findViewById(R.id.statistics_copy_button);
        Button reset = findViewById(R.id.statistics_reset_button);
        // The initial state is set before the listener is attached, so showing the stored value
        // does not write it back or schedule an upload.
        telemetrySwitch.setChecked(Observability.isExtendedEnabled(this));
        telemetrySwitch.setOnCheckedChangeListener((buttonView, enabled) -> {
            Observability.setExtendedEnabled(this, enabled);
            Observability.scheduleUpload(this);
            // The immediate refresh shows the new switch state; the delayed one picks up the
            // upload time, result and queue size after the scheduled upload has had time to run.
            reportView.postDelayed(this::refreshReport, 1500);
            refreshReport();
        });
        refresh.setOnClickListener(view -> { Observability.scheduleUpload(this); refreshReport(); reportView.postDelayed(this::refreshReport, 1500); });
        copy.setOnClickListener(view -> copyReport());
        reset.setOnClickListener(view -> confirmReset());
        refreshReport();
    }

    @Override protected void onResume() { super.onResume(); refreshReport(); }

    /**
     * Each call reads fresh snapshots and replaces the whole text. Blank lines separate the
     * period, session, reliability, control and telemetry groups, and `trim` drops the final
     * newline.
     */
    private void refreshReport() {
        UsageStatsStore.Snapshot stats = UsageStatsStore.snapshot(this);
        Observability.Snapshot observability = Observability.snapshot(this);
        StringBuilder text = new StringBuilder();
        append(text, R.string.statistics_today, period(stats.today));
        append(text, R.string.statistics_week, period(stats.week));
        append(text, R.string.statistics_month, period(stats.month));
        text.append('\n');
        append(text, R.string.statistics_sessions, Long.toString(stats.sessionsStarted));
        append(text, R.string.statistics_completed_sessions, Long.toString(stats.sessionsCompleted));
        append(text, R.string.statistics_total_time, formatDuration(stats.totalActiveMs));
        append(text, R.string.statistics_current_session, stats.currentSessionMs > 0 ? formatDuration(stats.currentSessionMs) : getString(R.string.statistics_none));
        // The average uses completed sessions only, with integer division: 600000 ms over 4
        // sessions gives 150000 ms, shown as 2 minutes 30 seconds. With no completed sessions it
        // shows the none string instead of dividing by zero.
        append(text, R.string.statistics_average_session, stats.sessionsCompleted > 0 ? formatDuration(stats.completedActiveMs / stats.sessionsCompleted) : getString(R.string.statistics_none));
        append(text, R.string.statistics_longest_session, formatDuration(stats.longestSessionMs));
        append(text, R.string.statistics_last_session, formatDuration(stats.lastSessionMs));
        text.append('\n');
        append(text, R.string.statistics_enable_reliability, ratio(stats.enableSuccess, stats.enableAttempts));
        append(text, R.string.statistics_disable_reliability, ratio(stats.disableSuccess, stats.disableAttempts));
        append(text, R.string.statistics_boot_reliability, ratio(stats.bootSuccess, stats.bootAttempts));
        append(text, R.string.statistics_restore_reliability, ratio(stats.restoreSuccess, stats.restoreAttempts));
        text.append('\n');
        // Each control source's percentage is taken of this sum, so the three shares add up to
        // about 100 after rounding.
        long controlTotal = stats.controlApp + stats.controlTile + stats.controlNotification;
        append(text, R.string.statistics_control_app, control(stats.controlApp, controlTotal));
        append(text, R.string.statistics_control_tile, control(stats.controlTile, controlTotal));
        append(text, R.string.statistics_control_notification, control(stats.controlNotification, controlTotal));
        append(text, R.string.statistics_last_open, formatDate(stats.lastAppOpenAt));
        text.append('\n');
        append(text, R.string.statistics_telemetry_status, getString(observability.extendedEnabled ? R.string.statistics_enabled : R.string.statistics_disabled));
        // Only when an upload time is positive are the formatted time and the last result joined
        // with a middle dot.
        append(text, R.string.statistics_last_upload, observability.lastUploadAt <= 0 ? getString(R.string.statistics_never) : formatDate(observability.lastUploadAt) + " · " + observability.lastUploadResult);
        append(text, R.string.statistics_upload_queue, Integer.toString(observability.queuedEvents));
        report = text.toString().trim();
        reportView.setText(report);
        // Brings the switch back in line with the stored value if the store did not keep a change.
        // The equality check avoids a needless `setChecked`, which would fire the listener again
        // when the state changes.
        if (telemetrySwitch.isChecked() != observability.extendedEnabled) telemetrySwitch.setChecked(observability.extendedEnabled);
    }

    private String period(UsageStatsStore.DailySummary summary) {
        return getString(R.string.statistics_period_value, summary.sessions, formatDuration(summary.activeMs));
    }
    /**
     * Rounds the success share to the nearest percent: 2 of 3 gives 66.67, shown as 67. A zero or
     * negative total shows the none string.
     */
    private String ratio(long success, long total) {
        if (total <= 0) return getString(R.string.statistics_none);
        return getString(R.string.statistics_ratio, success, total, Math.round(success * 100.0 / total));
    }
    private String control(long value, long total) {
        // With no control uses at all, the count is shown with 0 percent instead of dividing by
        // zero.
        if (total <= 0) return getString(R.string.statistics_control_value, value, 0);
        return getString(R.string.statistics_control_value, value, Math.round(value * 100.0 / total));
    }
    /**
     * Keeps only the two largest units. For example, 90061000 ms is 90061 seconds, which is 1 day,
     * 1 hour and 1 minute, and the seconds are dropped; 61000 ms gives 1 minute 1 second.
     * Sub-second remainders are truncated, so 999 ms shows 0 seconds, while zero or negative input
     * shows the zero-time string.
     */
    private String formatDuration(long millis) {
        if (millis <= 0) return getString(R.string.statistics_zero_time);
        long totalSeconds = millis / 1000;
        long days = totalSeconds / 86_400;
        long hours = totalSeconds % 86_400 / 3_600;
        long minutes = totalSeconds % 3_600 / 60;
        long seconds = totalSeconds % 60;
        if (days > 0) return days + " " + getString(R.string.statistics_unit_days) + " " + hours + " " + getString(R.string.statistics_unit_hours) + " " + minutes + " " + getString(R.string.statistics_unit_minutes);
        if (hours > 0) return hours + " " + getString(R.string.statistics_unit_hours) + " " + minutes + " " + getString(R.string.statistics_unit_minutes);
        if (minutes > 0) return minutes + " " + getString(R.string.statistics_unit_minutes) + " " + seconds + " " + getString(R.string.statistics_unit_seconds);
        return seconds + " " + getString(R.string.statistics_unit_seconds);
    }
    private String formatDate(long timestamp) {
        // A zero or negative timestamp means the event has not happened yet, so the never string
        // is shown.
        if (timestamp <= 0) return getString(R.string.statistics_never);
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(new Date(timestamp));
    }
    private void append(StringBuilder text, int labelRes, String value) { text.append(getString(labelRes)).append(": ").append(value).append('\n'); }
    private void copyReport() {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("Screen Awake statistics", report));
        Toast.makeText(this, R.string.statistics_copied, Toast.LENGTH_SHORT).show();
    }
    private void confirmReset() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.statistics_reset_title)
            .setMessage(R.string.statistics_reset_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.statistics_reset_confirm, (dialog, which) -> {
                // Only usage statistics are cleared; the telemetry switch, last upload and queue
                // come from `Observability` and are left as they are.
                UsageStatsStore.reset(this);
                refreshReport();
                Toast.makeText(this, R.string.statistics_reset_done, Toast.LENGTH_SHORT).show();
            })
            .show();
    }
}
