/*
 * Keeps a Quran-completion plan in the "khatma" SharedPreferences file and also acts as the
 * BroadcastReceiver for its daily reminder. start records an end time and resets progress;
 * markDone and setDone move the page count, and portion divides the remaining pages by the days
 * left to get today's target. Every change to the reminder switch, the reminder time or the plan
 * calls schedule. schedule cancels any pending alarm, then sets the next one only when reminding
 * is on and a plan is running. onReceive posts a quiet notification with today's portion, and
 * every branch calls schedule again so the daily chain continues.
 */
package com.branevio.ayahwall;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/** Khatma (Quran completion) tracking and its daily reminder receiver. */
public class Khatma extends BroadcastReceiver {
    // \u2500\u2500\u2500 Khatma (Quran completion) tracking \u2500\u2500\u2500 state + plan + the daily reminder; the page itself is UI.
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("khatma", Context.MODE_PRIVATE); }
    /**
     * Stored as epoch milliseconds, as written by start.
     */
    public static long end(Context c)  { return prefs(c).getLong("end", 0); }     // 0 = no khatma running
    public static int done(Context c)  { return prefs(c).getInt("done", 0); }     // pages read so far
    /**
     * Stored without clamping; markDone is the path that caps the count at the page total.
     */
    public static void setDone(Context c, int d) { prefs(c).edit().putInt("done", d).remove("day").apply(); } // set by hand (removes the "read today" flag)
    public static boolean remind(Context c) { return prefs(c).getBoolean("remind", false); }
    /**
     * apply updates the in-memory preferences at once, so schedule already sees the new switch
     * value.
     */
    public static void setRemind(Context c, boolean on) { prefs(c).edit().putBoolean("remind", on).apply(); schedule(c); }
    /**
     * Also wipes the reminder switch and time, so the following schedule only cancels.
     */
    public static void clear(Context c) { prefs(c).edit().clear().apply(); schedule(c); }

    /**
     * Gives a distinct number per calendar day, e.g. day 45 of 2024 becomes 2024045; day-of-year
     * never exceeds 366, so years cannot overlap.
     */
    static int today() { Calendar cal = Calendar.getInstance(); return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR); }
    public static boolean markedToday(Context c) { return prefs(c).getInt("day", 0) == today(); }

    public static void start(Context c, int days) {                              // end at (and including) `days` days from now
        // For example, days = 30 puts the end 29 days and one hour from now, so the current day
        // counts as day one.
        long e = System.currentTimeMillis() + (days - 1) * 86400000L + 3600000L; // plus one hour
        prefs(c).edit().putLong("end", e).putInt("done", 0).remove("day").apply();
    }
    public static int daysLeft(Context c) {
        // Whole days remaining plus one: 29 days and 1 hour left gives 29 + 1 = 30. The floor of 1
        // keeps portion from dividing by zero or a negative once the end has passed.
        long end = end(c); long ms = end - System.currentTimeMillis(), days = ms / 86400000L + 1;
        return (int) Math.max(1, days);
    }
    public static int portion(Context c) {                                       // pages per day to finish on time
        int left = MushafData.pages() - done(c); if (left <= 0) return 0;
        // Rounds up so the plan finishes on time, e.g. 600 pages over 30 days gives 20 a day,
        // while 601 gives 21.
        return (int) Math.ceil((double) left / daysLeft(c));
    }
    public static void markDone(Context c, int pages) {
        // Caps progress at the page total and records today, which makes markedToday true and
        // suppresses today's reminder.
        prefs(c).edit().putInt("done", Math.min(MushafData.pages(), done(c) + pages)).putInt("day", today()).apply();
    }

    // \u2500\u2500\u2500 daily reminder (in minutes since midnight) \u2500\u2500\u2500
    public static int remindMin(Context c) { return prefs(c).getInt("remindMin", 20 * 60); } // default 8:00 PM
    /**
     * Clamped to 0..1439, the first and last minute of a day.
     */
    public static void setRemindMin(Context c, int min) { prefs(c).edit().putInt("remindMin", Math.max(0, Math.min(1439, min))).apply(); schedule(c); }

    static PendingIntent reminderIntent(Context c) {
        // The fixed request code 31 and the Intent to this receiver always produce a matching
        // PendingIntent, which lets schedule cancel the alarm it set earlier.
        return PendingIntent.getBroadcast(c, 31, new Intent(c, Khatma.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    public static long nextAt(Context c) {
        Calendar cal = Calendar.getInstance(); cal.set(Calendar.HOUR_OF_DAY, remindMin(c) / 60); cal.set(Calendar.MINUTE, remindMin(c) % 60); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // A time less than 30 seconds away also moves to tomorrow, e.g. at 19:59:45 a 20:00
        // reminder is set for the next day.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 30000) cal.add(Calendar.DAY_OF_YEAR, 1);   // already passed \u2192 tomorrow
        return cal.getTimeInMillis();
    }
    public static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means a new time or a switch turned off never leaves an older alarm
        // behind.
        am.cancel(reminderIntent(c));
        if (!remind(c) || end(c) == 0) return;                                   // off, or no khatma running
        long at = nextAt(c);
        try {
            // Exact timing is used when PrayerManager.canExact allows it. If setting an exact
            // alarm throws SecurityException, the inexact form is tried, and a failure there is
            // swallowed.
            if (PrayerManager.canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reminderIntent(c));
            else                          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reminderIntent(c));
        } catch (SecurityException e) { try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reminderIntent(c)); } catch (Throwable ignored) {} }
    }
    @Override public void onReceive(Context c, Intent i) {
        // everything is wrapped so no exception can escape; the alarm is always re-armed
        try {
            if (!remind(c) || markedToday(c) || done(c) >= MushafData.pages()) {   // nothing to remind about
                try { schedule(c); } catch (Throwable ignored) {} return;
            }
            MushafData.load(c);                                                    // page data for the notification text
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26; creating one with an existing id does not
            // add a duplicate.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel("khatma", "الختمة", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); nm.createNotificationChannel(ch);
            }
            // Tapping opens MushafActivity with no page extra; NEW_TASK is needed because the
            // start comes from a receiver context, not an activity.
            PendingIntent pi = PendingIntent.getActivity(c, 32, new Intent(c, MushafActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Positive here, since the earlier check guarantees done is below the page total.
            int part = portion(c);
            Notification n = new NotificationCompat.Builder(c, "khatma")
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentTitle("ورد النهارده")
                .setContentText(MushafData.ar(part) + " صفحة، من صفحة " + MushafData.ar(done(c) + 1))
                .setContentIntent(pi).setAutoCancel(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW).build();
            // A fixed id, so a new reminder replaces one that is still showing.
            nm.notify(33, n);
            try { schedule(c); } catch (Throwable ignored) {}                      // re-arm tomorrow
        } catch (Throwable e) { try { schedule(c); } catch (Throwable ig) {} }
    }

}
