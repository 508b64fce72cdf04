package com.branevio.ayahwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // بعد إعادة التشغيل وقبل إدخال رمز القفل يكون التخزين
        // العادي مشفّراً ولا تعمل كثير من عمليات بوت ريسيفر — نعمل هناك ما يمكن فقط.
        boolean locked;
        try {
            UserManager um = (UserManager) c.getSystemService(Context.USER_SERVICE);
            // A missing UserManager is treated as unlocked.
            locked = um != null && !um.isUserUnlocked();
        } catch (Throwable t) { locked = false; }

        if (locked) {
            // While locked, only prayer alarms are set up, from the device-protected copy.
            try { PrayerManager.scheduleLocked(c); } catch (Throwable ignored) { }
            return;
        }

        // Each step has its own try, so one failure does not skip the steps after it.
        try { if (Prefs.auto(c)) Scheduler.schedule(c); } catch (Throwable ignored) { }
        try { Notifier.schedule(c); } catch (Throwable ignored) { }
        try { PrayerManager.schedule(c); } catch (Throwable ignored) { }
        try { NurWidget.schedule(c); } catch (Throwable ignored) { }
        try { Khatma.schedule(c); } catch (Throwable ignored) { }
        try { if (Prefs.needService(c)) UnlockService.start(c); } catch (Throwable ignored) { }
    }
}
