/*
 * On each broadcast it receives, calls Reminders.restart with the application context and logs any
 * failure instead of throwing it.
 */
package com.ixnerel.wayfarer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ReminderRestart extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            Reminders.INSTANCE.restart(context.getApplicationContext());
        } catch (Exception e) {
            Log.w("WayfarerReminders", "The reminders couldn't be set again.", e);
        }

    }
}
