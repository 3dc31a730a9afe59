/*
 * The battery guard: automatic starts are refused while the battery is below the guard's
 * percentage (battery_guard in AwakeSettings, 0 = off) and the device is not charging.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

final class AwakeSafety {
    private AwakeSafety() {
    }

    static boolean allowsStart(Context context) {
        int guard = AwakeSettings.prefs(context).getInt("battery_guard", 0);
        if (guard <= 0) return true;
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) return true;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level < 0 || scale <= 0 || level * 100 / scale >= guard;
    }
}
