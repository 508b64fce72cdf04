/*
 * Schedules wallpaper changes two ways at once, each at the interval picked in Prefs: a unique
 * WorkManager job running WallWorker, and an inexact repeating alarm sent to AlarmReceiver. cancel
 * stops both, matching the job by the WORK name and the alarm by an equal PendingIntent.
 */
package com.branevio.ayahwall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** schedules ayah wallpaper changes. */
public class Scheduler {

    static final String WORK = "ayah_wall";

    /**
     * Builds the same intent and request code on every call, so cancel matches the alarm that
     * schedule set.
     */
    static PendingIntent alarmIntent(Context c) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction("com.example.ayahwall.TICK");
        return PendingIntent.getBroadcast(c, 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context c) {
        c = c.getApplicationContext();
        long min = Prefs.MINUTES[Prefs.interval(c)];

        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                WallWorker.class, min, TimeUnit.MINUTES).build();
        // With the UPDATE policy, a job already queued under WORK takes the new interval instead
        // of a second job being added.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.UPDATE, req);

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Converts minutes to milliseconds, e.g. 15 → 900000. The first alarm fires one period
        // after now.
        long period = min * 60_000L;
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + period, period, alarmIntent(c));
    }

    public static void cancel(Context c) {
        c = c.getApplicationContext();
        WorkManager.getInstance(c).cancelUniqueWork(WORK);
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(c));
    }
}
