/*
 * Handles the revive broadcast. When Prefs.needService reports that work is needed, it restarts
 * UnlockService and reschedules the prayer, notifier and widget jobs. rearm sets an alarm that
 * delivers this broadcast again after a delay.
 */
package com.branevio.ayahwall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReviveReceiver extends BroadcastReceiver {
    static final String ACTION = "com.branevio.ayahwall.REVIVE";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!Prefs.needService(context)) return;
            UnlockService.start(context);
            PrayerManager.schedule(context);
            Notifier.schedule(context);
            NurWidget.schedule(context);
        } catch (Throwable ig) {}
    }
    // re-arm the next revive tick
    public static void rearm(Context context, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, ReviveReceiver.class).setAction(ACTION);
            // The fixed request code 36 and action identify this alarm, so cancelling first
            // replaces any pending tick instead of stacking another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 36, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            long t = System.currentTimeMillis() + delayMs;
            // Uses an exact alarm that may fire while idle when PrayerManager.canExact allows it,
            // and otherwise an inexact RTC wakeup.
            if (PrayerManager.canExact(context))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            else
                am.set(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (Throwable ig) {}
    }
}
