/*
 * The home screen: turns keep-awake on with no time limit or off, starts a 15, 30 or 60 minute
 * session, and opens support, diagnostics and statistics. A start refused for want of the
 * write-settings permission opens the system screen that grants it. Notification permission is
 * asked for once.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

public final class MainActivity extends AwakeActivity {
    private Button primaryButton;
    /** Kept in a field: SharedPreferences holds registered listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener stateChanges = (prefs, key) -> showState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EditionMetrics.recordAppOpen(this);
        EditionUi.bind(this);
        primaryButton = findViewById(R.id.primary_button);
        primaryButton.setOnClickListener(view -> {
            if (AppState.isRequested(this)) ScreenAwakeController.requestStop(this, EditionMetrics.SOURCE_APP);
            else start(0);
        });
        findViewById(R.id.duration_15).setOnClickListener(view -> start(15));
        findViewById(R.id.duration_30).setOnClickListener(view -> start(30));
        findViewById(R.id.duration_60).setOnClickListener(view -> start(60));
        findViewById(R.id.support_button).setOnClickListener(view -> SupportEntry.open(this));
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !AwakeSettings.prefs(this).getBoolean("notification_permission_asked", false)) {
            AwakeSettings.prefs(this).edit().putBoolean("notification_permission_asked", true).apply();
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.state(this).registerOnSharedPreferenceChangeListener(stateChanges);
        showState();
    }

    @Override
    protected void onPause() {
        AppState.state(this).unregisterOnSharedPreferenceChangeListener(stateChanges);
        super.onPause();
    }

    private void start(int minutes) {
        if (!ScreenAwakeController.requestStart(this, EditionMetrics.SOURCE_APP, minutes, false)
                && !ScreenTimeoutController.canWrite(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
    }

    private void showState() {
        primaryButton.setText(AppState.isRequested(this) ? R.string.turn_off : R.string.turn_on);
    }
}
