/*
 * Starts update handling and gives the update library its configuration, theme colours, adapter
 * and export hooks. onCreate migrates automation preferences, builds the adapter and the first
 * configuration, starts watching the theme preference, and only then schedules update checks.
 * refreshPresentation rebuilds the configuration and palette whenever the theme preference or the
 * device configuration changes. The UpdatePresentation getters return the latest snapshot.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateConfiguration;
import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazka.update.android.UpdateDetails;
import com.talnotia.skazka.update.android.UpdatePresentation;

import java.io.File;

public final class AwakeApplication extends Application implements UpdatePresentation {
    private static final UpdateDetails UPDATE_DETAILS = new UpdateDetails("", "", "", true);
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be collected and stop firing; only the theme_mode key triggers a
     * refresh.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener themeChanges =
            (sharedPreferences, key) -> { if ("theme_mode".equals(key)) refreshPresentation(); };
    /**
     * Volatile so a thread calling the getters sees the snapshot most recently written by
     * refreshPresentation.
     */
    private volatile UpdateConfiguration updateConfig;
    private volatile ThemePalette updateColors;
    private UpdateAdapter adapter;

    @Override public void onCreate() {
        super.onCreate();
        UpdateAutomationPreferences.migrate(this);
        adapter = new AwakeUpdateAdapter(this);
        // Runs before the listener is registered and before scheduling, so updateConfiguration and
        // updatePalette are already set when the coordinator starts.
        refreshPresentation();
        AwakeSettings.prefs(this).registerOnSharedPreferenceChangeListener(themeChanges);
        UpdateCoordinator.get(this).schedule();
        // From Android 8 on, power connected and disconnected reach only a receiver registered at runtime.
        IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        power.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(new PowerStateReceiver(), power, Context.RECEIVER_NOT_EXPORTED);
    }
    @Override public void onConfigurationChanged(Configuration newConfiguration) { super.onConfigurationChanged(newConfiguration); refreshPresentation(); }

    private void refreshPresentation() {
        ThemePalette palette = AwakeTheme.palette(this);
        // Language comes from the first configured locale, so any English variant, such as en-GB,
        // counts as English.
        boolean english = "en".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
        updateColors = palette;
        updateConfig = new UpdateConfiguration("lite".equals(BuildConfig.FLAVOR) ? "screen-awake-lite" : "screen-awake",
                "https://releases.example/open-source/releases/screen-awake-releases/latest-current.json",
                "https://releases.example/open-source/releases/screen-awake-releases/", english,
                palette.background == SkazkaThemeCore.resolve("light", false).background, palette.background, palette.surface, palette.onSurface, palette.onSurfaceSecondary, palette.primary);
    }

    @Override public UpdateConfiguration updateConfiguration() { return updateConfig; }
    @Override public ThemePalette updatePalette() { return updateColors; }
    @Override public UpdateAdapter updateAdapter() { return adapter; }
    @Override public UpdateDetails updateDetails() { return UPDATE_DETAILS; }
    @Override public boolean openUpdateSupport(Activity activity) { SupportEntry.open(activity); return true; }
    @Override public void exportUpdate(Activity activity, File sourceApk, UpdateManifest manifest) throws Exception { AwakeUpdateExport.publish(activity, sourceApk, manifest); }
    @Override public boolean canExportUpdate() { return true; }
}
