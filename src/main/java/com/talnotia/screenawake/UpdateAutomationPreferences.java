/*
 * Moves the update automation switches (automatic check, automatic download) once from the
 * older keys in "screen_awake_updates" to their current keys in AwakeSettings.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runs at most once. The marker is committed together with the copied values, so every later call
 * returns at the first check.
 */
final class UpdateAutomationPreferences {
    static final String KEY_AUTO_CHECK = "update_auto_check";
    static final String KEY_AUTO_DOWNLOAD = "update_auto_download";

    private UpdateAutomationPreferences() {
    }

    static void migrate(Context context) {
        SharedPreferences settings = AwakeSettings.prefs(context);
        if (settings.getBoolean("update_automation_migrated", false)) return;
        SharedPreferences legacy = context.getSharedPreferences("screen_awake_updates", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit().putBoolean("update_automation_migrated", true);
        // Only keys present in the old file are copied; a key that is absent leaves the current
        // value untouched.
        if (legacy.contains("auto_check")) editor.putBoolean(KEY_AUTO_CHECK, legacy.getBoolean("auto_check", true));
        if (legacy.contains("auto_download")) editor.putBoolean(KEY_AUTO_DOWNLOAD, legacy.getBoolean("auto_download", false));
        editor.commit();
        // The old keys are removed only after the new values are committed, so a failure between
        // the two leaves them in the old file.
        legacy.edit().remove("auto_check").remove("auto_download").commit();
    }
}
