/*
 * Reads the "key" extra of a broadcast and hands it, with the application context, to
 * Reminders.fire; intents without a key are ignored and failures are logged, not thrown.
 */
package com.ixnerel.wayfarer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        if (key == null) {
            return;
        } else {
            try {
                Reminders.INSTANCE.fire(context.getApplicationContext(), key);
            } catch (Exception e) {
                Log.w("WayfarerReminders", "A reminder couldn't be shown.", e);
            }

        }
    }
}
