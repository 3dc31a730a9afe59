/*
 * Whether keep-awake is requested, kept in the private "screen_awake_state" file so that it
 * survives a restart and a reboot.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

final class AppState {
    private AppState() {
    }

    static boolean isRequested(Context context) {
        return state(context).getBoolean("requested", false);
    }

    static void setRequested(Context context, boolean requested) {
        state(context).edit().putBoolean("requested", requested).commit();
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("screen_awake_state", Context.MODE_PRIVATE);
    }
}
