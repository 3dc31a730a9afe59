/*
 * The app's settings file: theme_mode, the charging switch, the battery guard, the automation
 * rules and the update automation switches. The keys are listed in the README.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

final class AwakeSettings {
    private AwakeSettings() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("screen_awake_settings", Context.MODE_PRIVATE);
    }
}
