/*
 * Turns three action broadcasts into mode changes: stop goes to ScreenAwakeController.requestStop
 * tagged "notification", extend passes 30 to ModeAutomation.extend, and infinite calls
 * ModeAutomation.makeInfinite.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenAwakeActionReceiver extends BroadcastReceiver {
    static final String ACTION_STOP = "com.talnotia.screenawake.action.STOP";
    static final String ACTION_EXTEND = "com.talnotia.screenawake.action.EXTEND_30";
    static final String ACTION_INFINITE = "com.talnotia.screenawake.action.INFINITE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // Calling equals on the constants means a null action never throws; it matches no branch,
        // and neither does any unrecognised action, so nothing happens.
        if (ACTION_STOP.equals(action)) {
            ScreenAwakeController.requestStop(context, "notification");
        } else if (ACTION_EXTEND.equals(action)) {
            ModeAutomation.extend(context, 30);
        } else if (ACTION_INFINITE.equals(action)) {
            ModeAutomation.makeInfinite(context);
        }
    }
}
