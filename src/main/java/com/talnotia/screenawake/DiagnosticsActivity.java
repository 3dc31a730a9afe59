/*
 * Shows a diagnostics report of the keep-awake state. It reads the app's requested and active
 * flags, the system write and notification permissions, current and saved screen timeouts, and the
 * last recorded enable, disable, recovery, boot and restore events. refreshReport rebuilds the
 * text on create, on resume and on demand, and stores it in report so copyReport puts exactly what
 * is shown onto the clipboard.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public final class DiagnosticsActivity extends AwakeActivity {
    private TextView reportView;
    /**
     * Starts empty so copying before the first refresh cannot pass null text.
     */
    private String report = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        reportView = findViewById(R.id.diagnostics_report);
        Button refresh = findViewById(R.id.diagnostics_refresh_button);
        Button copy = findViewById(R.id.diagnostics_copy_button);
        refresh.setOnClickListener(view -> refreshReport());
        copy.setOnClickListener(view -> copyReport());
        refreshReport();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so permission or timeout changes made in system settings appear
        // when returning.
        refreshReport();
    }

    private void refreshReport() {
        DiagnosticsStore.Snapshot snapshot = DiagnosticsStore.snapshot(this);
        boolean requested = AppState.isRequested(this);
        boolean active = ScreenAwakeController.isActive(this);
        boolean canWrite = Settings.System.canWrite(this);
        // Checked directly, so the result reflects only whether POST_NOTIFICATIONS is granted
        // right now.
        boolean notifications = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        int currentTimeout = ScreenTimeoutController.currentTimeout(this);
        int lastOriginalTimeout = ScreenTimeoutController.lastOriginalTimeout(this);

        StringBuilder builder = new StringBuilder();
        append(builder, R.string.diagnostics_app_version, BuildConfig.VERSION_NAME);
        append(builder, R.string.diagnostics_device, Build.MANUFACTURER + ' ' + Build.MODEL);
        append(builder, R.string.diagnostics_android,
                Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ')');
        append(builder, R.string.diagnostics_requested, yesNo(requested));
        append(builder, R.string.diagnostics_active, yesNo(active));
        append(builder, R.string.diagnostics_write_permission, yesNo(canWrite));
        append(builder, R.string.diagnostics_notification_permission, yesNo(notifications));
        append(builder, R.string.diagnostics_current_timeout, formatTimeout(currentTimeout));
        append(builder, R.string.diagnostics_saved_timeout, formatTimeout(lastOriginalTimeout));
        // A blank line separates the current-state lines from the event history below.
        builder.append('\n');
        append(builder, R.string.diagnostics_last_enabled,
                event(snapshot.lastEnableAt, resultLabel(snapshot.lastEnableResult)
                        + " · " + formatTransition(snapshot.lastEnableBefore, snapshot.lastEnableAfter)));
        append(builder, R.string.diagnostics_last_disabled,
                event(snapshot.lastDisableAt, resultLabel(snapshot.lastDisableResult)
                        + " · " + formatTransition(snapshot.lastDisableBefore, snapshot.lastDisableAfter)));
        append(builder, R.string.diagnostics_last_recovery,
                event(snapshot.lastRecoveryAt, resultLabel(snapshot.lastRecoveryResult)
                        + " · " + snapshot.lastRecoverySource + " · "
                        + formatTransition(snapshot.lastRecoveryBefore, snapshot.lastRecoveryAfter)));
        append(builder, R.string.diagnostics_last_boot,
                event(snapshot.lastBootAt, resultLabel(snapshot.lastBootResult)
                        + " · " + formatTimeout(snapshot.lastBootTimeout)));
        append(builder, R.string.diagnostics_last_restore,
                event(snapshot.lastRestoreAt, resultLabel(snapshot.lastRestoreResult)
                        + " · " + getString(R.string.diagnostics_target_actual,
                                formatTimeout(snapshot.lastRestoreTarget),
                                formatTimeout(snapshot.lastRestoreActual))));

        // trim drops the final newline left by the last append.
        report = builder.toString().trim();
        reportView.setText(report);
    }

    private void copyReport() {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // The text copied is the last built report, not a fresh rebuild.
        clipboard.setPrimaryClip(ClipData.newPlainText("Screen Awake diagnostics", report));
        Toast.makeText(this, R.string.diagnostics_copied, Toast.LENGTH_SHORT).show();
    }

    private void append(StringBuilder builder, int titleRes, String value) {
        // Each entry becomes one "Title: value" line ending in a newline.
        builder.append(getString(titleRes)).append(": ").append(value).append('\n');
    }

    private String yesNo(boolean value) {
        return getString(value ? R.string.diagnostics_yes : R.string.diagnostics_no);
    }

    private String event(long timestamp, String summary) {
        // A zero or negative timestamp means the event never happened, so the summary is discarded
        // and only "never" is shown.
        if (timestamp <= 0) return getString(R.string.diagnostics_never);
        return summary + " · " + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(timestamp));
    }

    private String formatTransition(int before, int after) {
        return getString(R.string.diagnostics_transition,
                formatTimeout(before), formatTimeout(after));
    }

    /**
     * Negative values read as unknown, and Integer.MAX_VALUE gets its own label.
     */
    private String formatTimeout(int milliseconds) {
        if (milliseconds < 0) return getString(R.string.diagnostics_unknown);
        if (milliseconds == Integer.MAX_VALUE) {
            return getString(R.string.diagnostics_never_timeout, milliseconds);
        }
        // Minutes are tested before seconds so whole minutes print in the larger unit: 120000
        // gives "2 minutes (120000 ms)", 90000 gives "90 seconds (90000 ms)", and 1500 or 0 fall
        // through to plain milliseconds.
        if (milliseconds >= 60_000 && milliseconds % 60_000 == 0) {
            return milliseconds / 60_000 + " " + getString(R.string.diagnostics_unit_minutes)
                    + " (" + milliseconds + ' '
                    + getString(R.string.diagnostics_unit_milliseconds) + ')';
        }
        if (milliseconds >= 1_000 && milliseconds % 1_000 == 0) {
            return milliseconds / 1_000 + " " + getString(R.string.diagnostics_unit_seconds)
                    + " (" + milliseconds + ' '
                    + getString(R.string.diagnostics_unit_milliseconds) + ')';
        }
        return milliseconds + " " + getString(R.string.diagnostics_unit_milliseconds);
    }

    private String resultLabel(String result) {
        // A null result means no event was recorded. Codes without a localized label are shown as
        // the raw string.
        if (result == null) return getString(R.string.diagnostics_never);
        return switch (result) {
            case "enabled" -> getString(R.string.diagnostics_result_enabled);
            case "already_active" -> getString(R.string.diagnostics_result_already_active);
            case "disabled" -> getString(R.string.diagnostics_result_disabled);
            case "timeout_reapplied" -> getString(R.string.diagnostics_result_reapplied);
            case "permission_missing" -> getString(R.string.diagnostics_result_permission_missing);
            case "inactive_clean" -> getString(R.string.diagnostics_result_inactive_clean);
            case "restored" -> getString(R.string.diagnostics_result_restored);
            case "nothing_to_restore" -> getString(R.string.diagnostics_result_nothing_to_restore);
            case "restore_failed" -> getString(R.string.diagnostics_result_restore_failed);
            case "timeout_write_failed" -> getString(R.string.diagnostics_result_write_failed);
            case "never" -> getString(R.string.diagnostics_never);
            default -> result;
        };
    }
}
