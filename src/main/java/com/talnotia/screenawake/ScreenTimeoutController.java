/*
 * Reads and writes the system screen timeout. apply saves the current timeout and sets the awake
 * value, Integer.MAX_VALUE; restore writes the saved timeout back and forgets it.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.provider.Settings;

final class ScreenTimeoutController {
    static final int AWAKE_TIMEOUT = Integer.MAX_VALUE;

    private ScreenTimeoutController() {
    }

    static boolean canWrite(Context context) {
        return Settings.System.canWrite(context);
    }

    static int currentTimeout(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    static int lastOriginalTimeout(Context context) {
        return AppState.state(context).getInt("original_timeout", -1);
    }

    static boolean isApplied(Context context) {
        return currentTimeout(context) == AWAKE_TIMEOUT;
    }

    /**
     * Saves the timeout in force, unless one is saved already (a session being re-applied after a
     * reboot keeps the user's) or it is the awake value, and writes the awake value.
     */
    static boolean apply(Context context) {
        int current = currentTimeout(context);
        if (current > 0 && current != AWAKE_TIMEOUT && lastOriginalTimeout(context) < 0) {
            AppState.state(context).edit().putInt("original_timeout", current).commit();
        }
        return write(context, AWAKE_TIMEOUT);
    }

    /** Gives "restored", "nothing_to_restore" or "restore_failed". */
    static String restore(Context context) {
        int original = lastOriginalTimeout(context);
        if (original <= 0) return "nothing_to_restore";
        if (!write(context, original)) return "restore_failed";
        AppState.state(context).edit().remove("original_timeout").commit();
        return "restored";
    }

    private static boolean write(Context context, int timeout) {
        if (!canWrite(context)) return false;
        try {
            return Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout)
                    && currentTimeout(context) == timeout;
        } catch (SecurityException denied) {
            return false;
        }
    }
}
