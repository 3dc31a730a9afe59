/*
 * Receives the end alarm of a timed session (and its ".BACKUP" twin) and ends the session.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ModeTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || !intent.getAction().startsWith(ModeAutomation.ACTION_END)) return;
        ModeAutomation.onEndAlarm(context.getApplicationContext());
    }
}
