/*
 * Creates the app's notification channels, arms one-shot morning and evening adhkar alarms aimed
 * at NotifReceiver, and posts the adhkar notification itself. schedule cancels both alarms and
 * re-arms only the enabled slots; NotifReceiver calls schedule after every firing, which keeps the
 * daily chain going. The PendingIntent built in pi must match exactly between arming and
 * cancelling.
 */
package com.branevio.ayahwall;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class Notifier {
    public static final String CH_ADHKAR = "adhkar";
    public static final String CH_SERVICE = "service";
    public static final String CH_SHADE = "shade";

    public static void channels(Context c) {
        // Channels exist only from API 26; earlier versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH_ADHKAR, "الأذكار",
                NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel svc = new NotificationChannel(CH_SERVICE, "تغيير الخلفية مع القفل",
                NotificationManager.IMPORTANCE_MIN);
        svc.setShowBadge(false);
        nm.createNotificationChannel(svc);
        NotificationChannel nt = new NotificationChannel(CH_SHADE, "إشعار المواقيت في الشريط",
                NotificationManager.IMPORTANCE_LOW);
        nt.setShowBadge(false); nt.setSound(null, null); nt.enableVibration(false);
        nm.createNotificationChannel(nt);
    }

    public static void allChannels(Context c) {
        // Creates the adhkar and service channels first, then the prayer, adhan, reminder and
        // khatma channels.
        channels(c);
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(PrayerManager.CH_ALERT, "تنبيه الصلاة",
                NotificationManager.IMPORTANCE_HIGH));           // HEADS-UP
        NotificationChannel adhanCh = new NotificationChannel(AdhanService.CH, "تشغيل الأذان",
                NotificationManager.IMPORTANCE_LOW);
        adhanCh.setShowBadge(false);
        nm.createNotificationChannel(adhanCh);
        nm.createNotificationChannel(new NotificationChannel("remember", "تذكرة عند فتح الموبايل",
                NotificationManager.IMPORTANCE_HIGH));           // HEADS-UP
        NotificationChannel k = new NotificationChannel("khatma", "الختمة",
                NotificationManager.IMPORTANCE_LOW);
        k.setShowBadge(false);
        nm.createNotificationChannel(k);
    }

    static PendingIntent pi(Context c, boolean morning) {
        Intent i = new Intent(c, NotifReceiver.class).setAction("com.example.ayahwall.ADHKAR")
                .putExtra("morning", morning);
        // Request codes 2 and 3 keep the two slots' PendingIntents distinct, so cancelling one
        // does not cancel the other; FLAG_UPDATE_CURRENT refreshes the extra.
        return PendingIntent.getBroadcast(c, morning ? 2 : 3, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** next occurrence of minuteOfDay (today if still ahead, else tomorrow) */
    static long next(int minuteOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        cal.set(Calendar.MINUTE, minuteOfDay % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Targets less than a minute away also roll to tomorrow, so an alarm handled at its own
        // time is not re-armed for the same instant. For 390 (06:30) at 06:29:30, it moves to the
        // next day.
        if (cal.getTimeInMillis() < System.currentTimeMillis() + 60_000) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    public static void schedule(Context c) {
        c = c.getApplicationContext();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancels both first, so a slot switched off loses any alarm already pending.
        am.cancel(pi(c, true));
        am.cancel(pi(c, false));
        if (Prefs.morningOn(c))
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next(Prefs.morningTime(c)), pi(c, true));
        if (Prefs.eveningOn(c))
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next(Prefs.eveningTime(c)), pi(c, false));
    }

    public static void post(Context c, boolean morning) {
        channels(c);
        Adhkar.D d = Adhkar.shortOne(c);
        // Extra "tab" 2 picks the screen MainActivity opens; CLEAR_TOP reuses an existing
        // instance.
        Intent open = new Intent(c, MainActivity.class).putExtra("tab", 2)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(c, 4, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_ADHKAR)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle(morning ? "أذكار الصباح" : "أذكار المساء")
                .setContentText(d.t)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(d.t + (d.n > 1 ? "\n(" + d.n + " مرة)" : "")))
                .setContentIntent(tap)
                .setAutoCancel(true);
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Ids 20 and 21 let the morning and evening notifications coexist instead of replacing
            // each other.
            nm.notify(morning ? 20 : 21, b.build());
        } catch (SecurityException ignore) {} // POST_NOTIFICATIONS not granted
    }
}
