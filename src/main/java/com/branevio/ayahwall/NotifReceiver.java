/*
 * Handles the morning and evening adhkar alarms: it posts the notification only when that slot is
 * still enabled, then asks Notifier to arm the next pair, because each alarm fires once.
 */
package com.branevio.ayahwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing extra is treated as the morning slot.
        boolean morning = intent.getBooleanExtra("morning", true);
        boolean on = morning ? Prefs.morningOn(ctx) : Prefs.eveningOn(ctx);
        if (on) Notifier.post(ctx, morning);
        // reschedule the next alarms
        Notifier.schedule(ctx);
    }
}
