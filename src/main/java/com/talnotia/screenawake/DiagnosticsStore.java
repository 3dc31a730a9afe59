/*
 * Keeps only the latest outcome of each kind of event (state recovery, boot recovery, timeout
 * restore, enable, disable) in the private preferences file "screen_awake_state". Each record
 * method overwrites its kind's fixed set of "diag_" keys in one editor batch, so older outcomes
 * are lost. snapshot reads every slot back into an immutable Snapshot and fills unset slots with
 * sentinels. The record methods never read, so they can be called in any order. A reader sees
 * whichever writes have reached the preferences when it calls snapshot.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

final class DiagnosticsStore {
    private static final String PREFS = "screen_awake_state";
    private static final String KEY_LAST_RECOVERY_AT = "diag_last_recovery_at";
    private static final String KEY_LAST_RECOVERY_SOURCE = "diag_last_recovery_source";
    private static final String KEY_LAST_RECOVERY_RESULT = "diag_last_recovery_result";
    private static final String KEY_LAST_RECOVERY_BEFORE = "diag_last_recovery_before";
    private static final String KEY_LAST_RECOVERY_AFTER = "diag_last_recovery_after";
    private static final String KEY_LAST_RESTORE_AT = "diag_last_restore_at";
    private static final String KEY_LAST_RESTORE_RESULT = "diag_last_restore_result";
    private static final String KEY_LAST_RESTORE_TARGET = "diag_last_restore_target";
    private static final String KEY_LAST_RESTORE_ACTUAL = "diag_last_restore_actual";
    private static final String KEY_LAST_ENABLE_AT = "diag_last_enable_at";
    private static final String KEY_LAST_ENABLE_RESULT = "diag_last_enable_result";
    private static final String KEY_LAST_ENABLE_BEFORE = "diag_last_enable_before";
    private static final String KEY_LAST_ENABLE_AFTER = "diag_last_enable_after";
    private static final String KEY_LAST_DISABLE_AT = "diag_last_disable_at";
    private static final String KEY_LAST_DISABLE_RESULT = "diag_last_disable_result";
    private static final String KEY_LAST_DISABLE_BEFORE = "diag_last_disable_before";
    private static final String KEY_LAST_DISABLE_AFTER = "diag_last_disable_after";
    private static final String KEY_LAST_BOOT_AT = "diag_last_boot_at";
    private static final String KEY_LAST_BOOT_RESULT = "diag_last_boot_result";
    private static final String KEY_LAST_BOOT_TIMEOUT = "diag_last_boot_timeout";

    private DiagnosticsStore() {
    }

    /**
     * Records a recovery. When source begins with "boot", it also copies the outcome into the
     * separate boot slot, whose timeout field takes the after value. For example, source "boot"
     * with before 15000 and after 600000 stores 600000 as the boot timeout. source must be
     * non-null, or startsWith throws NullPointerException before anything is written.
     */
    static void recordRecovery(Context context, String source, String result, int before, int after) {
        // One timestamp is read and reused so that a boot recovery gets the same time in both the
        // recovery slot and the boot slot.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences(context).edit()
                .putLong(KEY_LAST_RECOVERY_AT, now)
                .putString(KEY_LAST_RECOVERY_SOURCE, source)
                .putString(KEY_LAST_RECOVERY_RESULT, result)
                .putInt(KEY_LAST_RECOVERY_BEFORE, before)
                .putInt(KEY_LAST_RECOVERY_AFTER, after);
        // Matching is by prefix and is case-sensitive. A source of "Boot" or "on_boot" fills only
        // the recovery slot.
        if (source.startsWith("boot")) {
            editor.putLong(KEY_LAST_BOOT_AT, now)
                    .putString(KEY_LAST_BOOT_RESULT, result)
                    .putInt(KEY_LAST_BOOT_TIMEOUT, after);
        }
        // All puts share one editor, so apply commits the recovery and boot fields together in
        // memory and writes them to disk in the background.
        editor.apply();
    }

    /**
     * Overwrites the single restore slot. The target and actual values are stored as given, so a
     * reader can compare them to see whether the value that was set matches the one asked for.
     */
    static void recordRestore(Context context, String result, int target, int actual) {
        preferences(context).edit()
                .putLong(KEY_LAST_RESTORE_AT, System.currentTimeMillis())
                .putString(KEY_LAST_RESTORE_RESULT, result)
                .putInt(KEY_LAST_RESTORE_TARGET, target)
                .putInt(KEY_LAST_RESTORE_ACTUAL, actual)
                .apply();
    }

    /**
     * enabling picks which of the two slots is overwritten. The other slot keeps its earlier
     * values, so the enable and disable records can come from different times.
     */
    static void recordModeChange(Context context, boolean enabling, String result, int before, int after) {
        SharedPreferences.Editor editor = preferences(context).edit();
        long now = System.currentTimeMillis();
        if (enabling) {
            editor.putLong(KEY_LAST_ENABLE_AT, now)
                    .putString(KEY_LAST_ENABLE_RESULT, result)
                    .putInt(KEY_LAST_ENABLE_BEFORE, before)
                    .putInt(KEY_LAST_ENABLE_AFTER, after);
        } else {
            editor.putLong(KEY_LAST_DISABLE_AT, now)
                    .putString(KEY_LAST_DISABLE_RESULT, result)
                    .putInt(KEY_LAST_DISABLE_BEFORE, before)
                    .putInt(KEY_LAST_DISABLE_AFTER, after);
        }
        editor.apply();
    }

    /**
     * Builds a Snapshot from every slot. A slot that was never written reads back as time 0, the
     * string "never" and -1 for each int, so -1 shows absence, not a real value. The arguments are
     * positional and many share a type, so their order must match the Snapshot constructor
     * exactly. A swap still compiles but mislabels the data.
     */
    static Snapshot snapshot(Context context) {
        SharedPreferences preferences = preferences(context);
        return new Snapshot(
                preferences.getLong(KEY_LAST_RECOVERY_AT, 0L),
                preferences.getString(KEY_LAST_RECOVERY_SOURCE, "never"),
                preferences.getString(KEY_LAST_RECOVERY_RESULT, "never"),
                preferences.getInt(KEY_LAST_RECOVERY_BEFORE, -1),
                preferences.getInt(KEY_LAST_RECOVERY_AFTER, -1),
                preferences.getLong(KEY_LAST_BOOT_AT, 0L),
                preferences.getString(KEY_LAST_BOOT_RESULT, "never"),
                preferences.getInt(KEY_LAST_BOOT_TIMEOUT, -1),
                preferences.getLong(KEY_LAST_RESTORE_AT, 0L),
                preferences.getString(KEY_LAST_RESTORE_RESULT, "never"),
                preferences.getInt(KEY_LAST_RESTORE_TARGET, -1),
                preferences.getInt(KEY_LAST_RESTORE_ACTUAL, -1),
                preferences.getLong(KEY_LAST_ENABLE_AT, 0L),
                preferences.getString(KEY_LAST_ENABLE_RESULT, "never"),
                preferences.getInt(KEY_LAST_ENABLE_BEFORE, -1),
                preferences.getInt(KEY_LAST_ENABLE_AFTER, -1),
                preferences.getLong(KEY_LAST_DISABLE_AT, 0L),
                preferences.getString(KEY_LAST_DISABLE_RESULT, "never"),
                preferences.getInt(KEY_LAST_DISABLE_BEFORE, -1),
                preferences.getInt(KEY_LAST_DISABLE_AFTER, -1)
        );
    }

    /**
     * MODE_PRIVATE limits the file to this app. Every method goes through this helper so that all
     * of them use the same file name.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Read-only copy of all five slots taken at one call. Its fields are final, so later record
     * calls do not change a Snapshot that already exists.
     */
    static final class Snapshot {
        final long lastRecoveryAt;
        final String lastRecoverySource;
        final String lastRecoveryResult;
        final int lastRecoveryBefore;
        final int lastRecoveryAfter;
        /**
         * The boot fields are filled only by recordRecovery calls whose source begins with "boot",
         * never by a separate boot method.
         */
        final long lastBootAt;
        final String lastBootResult;
        final int lastBootTimeout;
        final long lastRestoreAt;
        final String lastRestoreResult;
        final int lastRestoreTarget;
        final int lastRestoreActual;
        final long lastEnableAt;
        final String lastEnableResult;
        final int lastEnableBefore;
        final int lastEnableAfter;
        final long lastDisableAt;
        final String lastDisableResult;
        final int lastDisableBefore;
        final int lastDisableAfter;

        /**
         * Parameters follow the same order as the getters in snapshot. Adding a field means
         * changing both places in step.
         */
        Snapshot(
                long lastRecoveryAt,
                String lastRecoverySource,
                String lastRecoveryResult,
                int lastRecoveryBefore,
                int lastRecoveryAfter,
                long lastBootAt,
                String lastBootResult,
                int lastBootTimeout,
                long lastRestoreAt,
                String lastRestoreResult,
                int lastRestoreTarget,
                int lastRestoreActual,
                long lastEnableAt,
                String lastEnableResult,
                int lastEnableBefore,
                int lastEnableAfter,
                long lastDisableAt,
                String lastDisableResult,
                int lastDisableBefore,
                int lastDisableAfter
        ) {
            this.lastRecoveryAt = lastRecoveryAt;
            this.lastRecoverySource = lastRecoverySource;
            this.lastRecoveryResult = lastRecoveryResult;
            this.lastRecoveryBefore = lastRecoveryBefore;
            this.lastRecoveryAfter = lastRecoveryAfter;
            this.lastBootAt = lastBootAt;
            this.lastBootResult = lastBootResult;
            this.lastBootTimeout = lastBootTimeout;
            this.lastRestoreAt = lastRestoreAt;
            this.lastRestoreResult = lastRestoreResult;
            this.lastRestoreTarget = lastRestoreTarget;
            this.lastRestoreActual = lastRestoreActual;
            this.lastEnableAt = lastEnableAt;
            this.lastEnableResult = lastEnableResult;
            this.lastEnableBefore = lastEnableBefore;
            this.lastEnableAfter = lastEnableAfter;
            this.lastDisableAt = lastDisableAt;
            this.lastDisableResult = lastDisableResult;
            this.lastDisableBefore = lastDisableBefore;
            this.lastDisableAfter = lastDisableAfter;
        }
    }
}
