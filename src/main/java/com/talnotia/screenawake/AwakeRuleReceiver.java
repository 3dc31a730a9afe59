/*
 * Receives the alarms set by AwakeRuleEngine and routes them back into it: the max-awake action
 * goes to onMaxAwakeAlarm, and both reconcile and pause-end run a full reconcile pass.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AwakeRuleReceiver extends BroadcastReceiver {
    static final String ACTION_RECONCILE = "com.talnotia.screenawake.action.LITE_RULE_RECONCILE";
    static final String ACTION_MAX_AWAKE = "com.talnotia.screenawake.action.LITE_RULE_MAX_AWAKE";
    static final String ACTION_PAUSE_END = "com.talnotia.screenawake.action.AWAKE_PAUSE_END";


    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Backup alarms carry the same action with a ".BACKUP" suffix.
        if (action != null && action.endsWith(".BACKUP")) action = action.substring(0, action.length() - 7);
        if (ACTION_MAX_AWAKE.equals(action)) AwakeRuleEngine.onMaxAwakeAlarm(context.getApplicationContext());
        else if (ACTION_RECONCILE.equals(action) || ACTION_PAUSE_END.equals(action))
            AwakeRuleEngine.reconcile(context.getApplicationContext(), "schedule_alarm");

    }
}
