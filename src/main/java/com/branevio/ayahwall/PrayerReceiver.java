package com.branevio.ayahwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.UserManager;

/** Fires at each prayer time (notification with the prayer's sound), then
 *  re-schedules for the next prayer — the loop, since exact alarms have no
 *  repeat. Also handles the test and watchdog alarms. */
public class PrayerReceiver extends BroadcastReceiver {

    /**
     * Every path runs inside the outer try, so the finally releases the wake lock even on the
     * early returns.
     */
    @Override public void onReceive(Context ctx, Intent intent) {
        // Keep the CPU awake for the whole notify-and-reschedule run;
        // the one-minute timeout bounds it.
        PowerManager.WakeLock wl = null;
        try {
            wl = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "ayahwall:alarm");
            wl.acquire(60_000L);
        } catch (Throwable ignored) {}
        try {

        String action = intent == null ? null : intent.getAction();
        // before the first unlock the regular prefs can't be read: use the
        // boot mirror instead
        boolean locked = false;
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            // no UserManager → treated as unlocked
            locked = um != null && !um.isUserUnlocked();
        } catch (Throwable ignored) {}

        // The test plays regardless of the toggles and does not reschedule.
        if (PrayerManager.ACTION_TEST.equals(action)) { // settings test alarm (own request code)
            PrayerManager.playTest(ctx);
            return;
        }
        if (PrayerManager.ACTION_WATCH.equals(action)) {
            if (locked) {
                // re-arm from the boot mirror
                PrayerManager.scheduleLocked(ctx);
            } else {
                // unlocked: re-arm the prayer alarm and keep the other
                // schedulers and widgets alive
                PrayerManager.schedule(ctx);
                Notifier.schedule(ctx);
                NurWidget.schedule(ctx);
                Khatma.schedule(ctx);
                if (Prefs.needService(ctx)) UnlockService.start(ctx);
            }
            return;
        }
        if (!PrayerManager.ACTION_PRAYER.equals(action)) return;

        // The value is -1 when the extra is missing.
        int k = intent.getIntExtra("k", -1);

        if (locked) {
            // Locked: notify from the boot mirror, then re-arm.
            if (k < 0) k = 0;
            // A missing index falls back to Fajr (0); notifyLocked also clamps anything above 4.
            PrayerManager.notifyLocked(ctx, k);
            PrayerManager.scheduleLocked(ctx);
            return;
        }

        // The user toggle gates the notification only; the reschedule
        // below runs either way.
        if (PPrefs.on(ctx)) {
            // Without an index, the prayer is recovered from the clock. Outside every window this
            // gives -1, and nothing is posted.
            if (k < 0) k = current(ctx);
            if (k >= 0 && PPrefs.prayerOn(ctx, k)) PrayerManager.notifyPrayer(ctx, k);
        }

        // The location refresh runs first, so the following schedule uses the newest fix. Any
        // schedule it triggers is simply overwritten by the next call.
        PrayerManager.refreshLocation(ctx);
        PrayerManager.schedule(ctx);
        } catch (Throwable ignored) {
        } finally {
            if (wl != null && wl.isHeld()) {
                try { wl.release(); } catch (Throwable ignored) {}
            }
        }
    }

    /** The prayer due right now — from one minute before its time to
     *  15 minutes after — or -1. */
    static int current(Context ctx) {
        long now = System.currentTimeMillis();
        long[] m = PrayerManager.dayMillis(ctx, 0);
        for (int i = 0; i < 5; i++) {
            long at = m[PPrefs.PRAYER_IDX[i]];
            // Window example: a 12:00 time matches from 11:59:00 to 12:14:59.999. at > 0 skips
            // uncomputable times. When windows overlap, the lower index wins.
            if (at > 0 && now >= at - 60_000 && now - at < 15 * 60_000) return i;
        }
        return -1;
    }
}
