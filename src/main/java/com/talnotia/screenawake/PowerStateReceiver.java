/*
 * Starts a keep-awake session owned by "charging" while the device is plugged in and the charging
 * setting is on, and stops that session when it is unplugged.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Only the plug and unplug broadcasts act here. Each goes to AwakeRuleEngine first, and then
 * reconcile decides from the sticky battery state rather than from the action.
 */
public final class PowerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Context app = context.getApplicationContext();
        // Any other action returns before reconcile, so a stray broadcast changes nothing.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) AwakeRuleEngine.onPowerConnected(app);
        else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) AwakeRuleEngine.onPowerDisconnected(app);
        else return;
        reconcile(app);
    }

    /** Reads the sticky battery broadcast. */
    static boolean isPlugged(Context context) {
        // Registering a null receiver subscribes to nothing. It only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if none was sent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a nonzero plug type otherwise. A missing sticky intent
        // counts as unplugged.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    static void reconcile(Context context) {
        Context app = context.getApplicationContext();
        boolean plugged = isPlugged(app);
        // A start needs all four checks: plugged, the charging setting on, no session requested
        // yet, and the engine's consent.
        if (plugged && ModePreferences.chargingEnabled(app) && !AppState.isRequested(app)
                && AwakeRuleEngine.allowAutomaticStart(app, "charging")) {
            ScreenAwakeController.requestStart(app, "charging", 0, true);
        } else if (!plugged && AppState.isRequested(app) && "charging".equals(AwakeRulePreferences.sessionOwner(app))) {
            ScreenAwakeController.requestStop(app, "charging");
        }
    }
}
