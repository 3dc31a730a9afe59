/*
 * Single front for usage and diagnostic events. Each method forwards to UsageStatsStore or
 * DiagnosticsStore, and some also report to Observability with a success flag and a result label
 * built here. Callers name where an action came from with the SOURCE_ constants.
 */
package com.talnotia.screenawake;

import android.content.Context;

final class EditionMetrics {
    /**
     * Source labels passed by callers to say where a start or stop came from.
     */
    static final String SOURCE_APP = "app";
    static final String SOURCE_TILE = "tile";
    static final String SOURCE_NOTIFICATION = "notification";

    private EditionMetrics() {
    }

    static void recordAppOpen(Context context) {
        UsageStatsStore.recordAppOpen(context);
    }

    static void recordStartAttempt(Context context, String source) {
        UsageStatsStore.recordStartAttempt(context, source);
    }

    static void recordStartResult(Context context, String source, boolean enabled) {
        UsageStatsStore.recordStartResult(context, source, enabled);
        // The Observability label comes from the flag: true gives "enabled", false gives "failed".
        Observability.recordModeResult(context, "start", source, enabled, enabled ? "enabled" : "failed");
    }

    static void ensureActiveSession(Context context, String source) {
        UsageStatsStore.ensureActiveSession(context, source);
    }

    static void recordStopAttempt(Context context, String source) {
        UsageStatsStore.recordStopAttempt(context, source);
    }

    static void recordStopResult(Context context, String source, boolean disabled) {
        // UsageStatsStore gets no source for stops, but Observability still gets it.
        UsageStatsStore.recordStopResult(context, disabled);
        Observability.recordModeResult(context, "stop", source, disabled, disabled ? "disabled" : "failed");
    }

    /**
     * Goes only to UsageStatsStore. The boot slot in DiagnosticsStore is filled by recordRecovery
     * with a source starting with "boot".
     */
    static void recordBootRecovery(Context context, String source, boolean restored) {
        UsageStatsStore.recordBootRecovery(context, source, restored);
    }

    static void recordTimeoutRestore(Context context, boolean restoredTimeout) {
        UsageStatsStore.recordTimeoutRestore(context, restoredTimeout);
        // The category and source are fixed strings here, so every timeout restore is reported as
        // coming from "system".
        Observability.recordRecovery(
                context,
                "timeout_restore",
                "system",
                restoredTimeout,
                restoredTimeout ? "restored" : "failed"
        );
    }

    static void recordModeChange(Context context, boolean enabling, String result, int before, int after) {
        DiagnosticsStore.recordModeChange(context, enabling, result, before, after);
    }

    static void recordRecovery(Context context, String source, String result, int before, int after) {
        DiagnosticsStore.recordRecovery(context, source, result, before, after);
        Observability.recordRecovery(
                context,
                "state_recovery",
                source,
                recovered(result),
                result
        );
    }

    /** Whether a recovery result leaves the requested state and the system timeout in line. */
    static boolean recovered(String result) {
        return "already_active".equals(result) || "timeout_reapplied".equals(result) || "restored".equals(result)
                || "inactive_clean".equals(result);
    }

    /**
     * Restores go only to DiagnosticsStore and are not sent to Observability.
     */
    static void recordRestore(Context context, String result, int target, int actual) {
        DiagnosticsStore.recordRestore(context, result, target, actual);
    }

    static void scheduleUpload(Context context) {
        Observability.scheduleUpload(context);
    }
}
