/*
 * A foreground service that holds a persistent notification under id 7 and listens for screen-off
 * and unlock broadcasts. On the configured event, it applies a pre-built wallpaper bitmap on a
 * single background thread, then builds the next one. After an unlock it shows a reminder and arms
 * a repeating reminder on the main handler, which screen-off cancels. When the shade setting is
 * on, a 30-second tick rebuilds the notification with a countdown to the next prayer. Both task
 * removal and destruction schedule a restart through ReviveReceiver when Prefs.needService asks
 * for one.
 */
package com.branevio.ayahwall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** خدمة المقدمة: تجهّز الخلفية التالية مسبقاً وتركّبها عند الفتح/القفل،
 *  وتحدّث الإشعار الدائم والتذكرة بعد الفتح. */
public class UnlockService extends Service {

    /**
     * This is set in onStartCommand and cleared in onDestroy. It is volatile so reads from other
     * threads see the latest value.
     */
    public static volatile boolean running = false;

    /**
     * One worker thread runs the prepare and change tasks in submission order, so two wallpaper
     * builds never run at once.
     */
    ExecutorService ex = Executors.newSingleThreadExecutor();
    /**
     * Holds the pre-built wallpaper. change takes it, sets the field to null and recycles the
     * bitmap after applying it.
     */
    volatile Bitmap next;
    /**
     * onStartCommand runs on every start call, and this flag keeps rec from being registered
     * twice.
     */
    boolean registered;

    /** تكرار التذكرة كل عدد من الدقائق طالما الشاشة شغالة. */
    final Handler rh = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. It reschedules itself only while reminders are on and the screen is
     * interactive, so turning the setting off or the screen dimming ends the chain.
     */
    final Runnable repeat = new Runnable() {
        @Override public void run() {
            PowerManager pm = (PowerManager)
                    getSystemService(Context.POWER_SERVICE);
            if (Prefs.rOn(UnlockService.this) && pm.isInteractive()) {
                Remembrance.show(UnlockService.this, true);
                armRepeat();
            }
        }
    };
    /**
     * Existing callbacks are removed first so repeated unlocks never stack pending repeats. A
     * minute value of 0 disables repeating. For example, m = 15 gives 15 × 60000 = 900000 ms, and
     * the long literal avoids int overflow.
     */
    void armRepeat() {
        rh.removeCallbacks(repeat);
        int m = Prefs.R_REP_MIN[Prefs.rRepeat(this)];
        if (Prefs.rOn(this) && m > 0)
            rh.postDelayed(repeat, m * 60000L);
    }

    public static void start(Context c) {
        Intent i = new Intent(c, UnlockService.class);
        // startForegroundService can throw when the system refuses a background start. The
        // exception is swallowed so callers do not crash.
        try { ContextCompat.startForegroundService(c, i); }
        catch (Exception ignore) { /* يتجاهله النظام إن منع البدء */ }
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, UnlockService.class));
    }

    /**
     * Every start call re-posts the foreground notification and reschedules the tick. START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        running = true;
        // Notification channels must exist on Android 8 and later before any notification on them
        // is posted.
        Notifier.channels(this);
        Notification n = quietNotif();
        // API 34+ يلزم تمرير نوع الخدمة صراحة.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(7, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(7, n);
        if (!registered) {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(rec, f);
            registered = true;
        }
        // Building ahead of time lets the first change apply a bitmap without building one on the
        // spot.
        if (Prefs.unlockOn(this)) prepare();
        // Removing the tick before posting keeps repeated starts from running two tick chains.
        rh.removeCallbacks(tick);
        if (Prefs.shadeOn(this)) rh.postDelayed(tick, 30000L);
        return START_STICKY;
    }

    /**
     * Unlock and screen-off handling run before the unlockOn check, so reminders and the
     * notification refresh still work when wallpaper changing is off.
     */
    final BroadcastReceiver rec = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(a)) {
                Remembrance.maybeShow(c);  // تذكرة
                armRepeat();               // التذكير الدوري بعد الفتح
                // حدّث الإشعار فوراً عند الفتح
                try {
                    ((NotificationManager) c.getSystemService(
                            Context.NOTIFICATION_SERVICE))
                            .notify(7, quietNotif());
                } catch (Throwable ignore) { }
            }
            if (Intent.ACTION_SCREEN_OFF.equals(a)) {
                rh.removeCallbacks(repeat);
                Remembrance.dismiss(c);
            }
            if (!Prefs.unlockOn(c)) return;
            // Event 0 changes the wallpaper on screen-off and event 1 on unlock. Any other value
            // changes nothing.
            int event = Prefs.unlockEvent(c);
            if ((event == 0 && Intent.ACTION_SCREEN_OFF.equals(a))
                    || (event == 1 && Intent.ACTION_USER_PRESENT.equals(a)))
                change();
        }
    };

    /** إشعار الشريط: الصلاة الجاية والوقت الفاضل لها، صامت ومنخفض الأولوية. */
    Notification shadeNotif() {
        // This text is kept if no next prayer is returned or any step throws.
        String text = "المواقيت مش متظبطة لسه";
        try {
            PrayerManager.Next nx = PrayerManager.next(this, false);
            if (nx != null) {
                // Clamped to 0 if the prayer time has already passed. For example, delta = 5400000
                // gives hr 1 and mn 30, shown as hours and minutes; delta = 1500000 gives hr 0, so
                // only "25" minutes is shown.
                long delta = Math.max(0,
                        nx.at - System.currentTimeMillis());
                long hr = delta / 3600000L;
                long mn = (delta % 3600000L) / 60000L;
                String rem = hr > 0
                        ? hr + " س و" + mn + " د"
                        : mn + " دقيقة";
                text = "الصلاة الجاية: " + PPrefs.PRAYERS[nx.prayer]
                        + " " + PrayerManager.fmt(nx.at)
                        + "  ·  فاضل " + rem;
            }
        } catch (Throwable ignore) { }
        // When both features are off, line2 is null and no subtext is set.
        String line2 = Prefs.unlockOn(this)
                ? "الخلفية بتتغير مع القفل"
                : (Prefs.rOn(this) ? "التذكرة بعد الفتح شغّالة" : null);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, Notifier.CH_SHADE)
                .setSmallIcon(android.R.drawable.ic_menu_myplaces)
                .setContentTitle("ليلى الحسيني")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tabPi(3))     // الضغط يفتح تبويب المواقيت
                .setOngoing(true).setSilent(true).setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .addAction(0, "المصحف", tabPi(0))
                .addAction(0, "الأذكار", tabPi(2))
                .addAction(0, "المواقيت", tabPi(3));
        if (line2 != null) b.setSubText(line2);
        return b.build();
    }

    /**
     * Request code 40 + tab keeps one PendingIntent per tab. PendingIntents that differ only in
     * extras count as equal, and FLAG_UPDATE_CURRENT would otherwise overwrite the tab extra.
     */
    PendingIntent tabPi(int tab) {
        Intent i = new Intent(this, MainActivity.class)
                .putExtra("tab", tab).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 40 + tab, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Refreshes the notification every 30 seconds so the countdown stays current. It stops itself
     * on the first run after the shade setting is turned off.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!Prefs.shadeOn(UnlockService.this)) return;
            try {
                ((NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE))
                        .notify(7, quietNotif());
            } catch (Throwable ignore) { }
            rh.postDelayed(this, 30000L);
        }
    };

    /**
     * Both notification variants share id 7. With the shade setting on it shows the prayer
     * notification; otherwise it shows a minimum-priority one that is hidden on the lock screen.
     */
    Notification quietNotif() {
        if (Prefs.shadeOn(this)) return shadeNotif();
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 5, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String line = "التطبيق شغّال بهدوء";
        try {
            // Picks reminder type 3 or type 1 with equal odds. If the pick returns null or throws,
            // the default line is kept.
            Remembrance.Item it = Remembrance.pickType(this,
                    Math.random() < .5 ? 3 : 1);
            if (it != null) line = it.text;
        } catch (Throwable ignore) { }
        String sub = Prefs.unlockOn(this)
                ? "الخلفية بتتغير مع القفل"
                : "التذكرة بعد الفتح شغّالة";
        return new NotificationCompat.Builder(this, Notifier.CH_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setContentTitle("ليلى الحسيني")
                .setContentText(line)
                .setSubText(sub)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(line))
                .setContentIntent(pi)
                .setOngoing(true).setSilent(true).setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .build();
    }

    /**
     * Does nothing if a bitmap is already waiting. On failure next stays null, and change then
     * builds one itself.
     */
    void prepare() {
        ex.execute(() -> {
            if (next != null) return;
            try { next = Applier.build(this, null); }
            catch (Throwable ignore) { /* لاحقاً */ }
        });
    }

    void change() {
        if (!Prefs.unlockOn(this)) return;
        // The gap table holds seconds, converted here to ms. For example, 30 s becomes 30000 ms.
        final long gapMs = Prefs.GAP_SECONDS[Prefs.unlockGap(this)] * 1000L;
        ex.execute(() -> {
            // Skips the change when less than gapMs has passed since the time stored in
            // Prefs.last.
            if (System.currentTimeMillis() - Prefs.last(this) < gapMs) return;
            try {
                Bitmap b = next;
                // The field is cleared before use so a failed apply can never hand the same bitmap
                // out twice.
                next = null;
                if (b == null) b = Applier.build(this, null);
                Applier.set(this, b);
                // Recycled right after set, so the bitmap must not be used after this point.
                b.recycle();
            } catch (Throwable ignore) { }
            // Builds the next bitmap even if applying the current one failed.
            try { next = Applier.build(this, null); }  // وفّر الخلفية التالية
            catch (Throwable ignore) { }
        });
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // لو المستخدم سحب التطبيق من الحديث: أعد تشغيل الخدمة بعد لحظة
        if (Prefs.needService(this))
            ReviveReceiver.rearm(this, 1500L);
    }

    /**
     * Cancels both handler chains, unregisters the receiver and interrupts any pending build
     * before a restart is scheduled.
     */
    @Override public void onDestroy() {
        running = false;
        rh.removeCallbacks(repeat);
        rh.removeCallbacks(tick);
        if (registered) {
            try { unregisterReceiver(rec); } catch (Exception ignore) { }
            registered = false;
        }
        ex.shutdownNow();
        // أعد تشغيلها بعد ثوانٍ إن كانت مطلوبة
        if (Prefs.needService(this))
            ReviveReceiver.rearm(this, 3000L);
        super.onDestroy();
    }

    /**
     * Returns null, so clients cannot bind to the service; it runs only through start calls.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
