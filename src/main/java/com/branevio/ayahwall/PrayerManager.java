package com.branevio.ayahwall;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.TimeZone;

/** The alarm engine. One prayer alarm at a time (an AlarmClock alarm when
 *  exact alarms are allowed). PrayerReceiver fires → notification with the
 *  prayer's sound → reschedules the next prayer. */
public class PrayerManager {

    public static final String ACTION_PRAYER = "com.branevio.ayahwall.PRAYER";
    /** Periodic self-heal alarm. */
    public static final String ACTION_WATCH = "com.branevio.ayahwall.PRAYER_WATCH";
    /** Test alarm, kept on its own request code so it never replaces the
     *  real prayer alarm. */
    public static final String ACTION_TEST = "com.branevio.ayahwall.PRAYER_TEST";
    public static final String CH_ALERT = "prayer_alert";

    /**
     * Location and calculation settings. The same keys are read from both the live prefs and the
     * boot mirror.
     */
    public static final class Cfg {
        public boolean on, asr;
        public int method;
        public double lat, lng;
        public final int[] adj = new int[6];
        public final boolean[] prayerOn = new boolean[5];

        /**
         * A city index below zero selects the stored GPS fix, but only once a fix time has been
         * saved. Otherwise, and for any index past the table, the first city is used.
         */
        static Cfg of(SharedPreferences p) {
            Cfg c = new Cfg();
            c.on = p.getBoolean("pOn", false);
            c.method = p.getInt("pMethod", 0);
            c.asr = p.getInt("pAsr", 0) == 1;
            int city = p.getInt("pCity", 0);
            boolean hasGps = p.getLong("gTime", 0) > 0;
            if (city < 0 && hasGps) {
                // Coordinates are stored as raw long bits because SharedPreferences has no double
                // type.
                c.lat = Double.longBitsToDouble(p.getLong(
                        "gLat", Double.doubleToLongBits(30.0444)));
                c.lng = Double.longBitsToDouble(p.getLong(
                        "gLng", Double.doubleToLongBits(31.2357)));
            } else {
                int idx = city < 0 ? 0 : city;
                if (idx >= Cities.LL.length) idx = 0;
                c.lat = Cities.LL[idx][0];
                c.lng = Cities.LL[idx][1];
            }
            // There is one adjustment per event (six) and one enable flag per prayer (five).
            // Prayers default to enabled.
            for (int i = 0; i < 6; i++) c.adj[i] = p.getInt("adj" + i, 0);
            for (int i = 0; i < 5; i++) c.prayerOn[i] = p.getBoolean("pp" + i, true);
            return c;
        }
        public static Cfg from(Context ctx) { return of(PPrefs.sp(ctx)); }
        public static Cfg fromBoot(Context ctx) { return of(BootPrefs.sp(ctx)); }
    }

    /** epoch millis for the six events of offset-days from now */
    public static long[] dayMillis(Context ctx, int offset) {
        return dayMillis(Cfg.from(ctx), offset);
    }
    /** Same, computed from the given Cfg instead of the stored prefs. */
    public static long[] dayMillis(Cfg c, int offset) {
        Calendar s = Calendar.getInstance();
        s.add(Calendar.DAY_OF_YEAR, offset);
        s.set(Calendar.HOUR_OF_DAY, 12);
        // The offset is taken at the target day's noon, so a DST change between today and that
        // day, or early on that day, is reflected.
        double tz = TimeZone.getDefault().getOffset(s.getTimeInMillis()) / 3600000.0;
        double[] t = PrayerCalc.times(s.get(Calendar.YEAR), s.get(Calendar.MONTH),
                s.get(Calendar.DAY_OF_MONTH), c.lat, c.lng, tz, c.method, c.asr, c.adj);
        long[] out = new long[6];
        for (int i = 0; i < 6; i++) {
            // An uncomputable time (NaN) becomes 0. Callers treat 0 as "no time".
            if (Double.isNaN(t[i])) { out[i] = 0; continue; }
            // Each event is built from a copy of the target day, reset to its midnight.
            Calendar e = (Calendar) s.clone();
            e.set(Calendar.HOUR_OF_DAY, 0); e.set(Calendar.MINUTE, 0);
            e.set(Calendar.SECOND, 0); e.set(Calendar.MILLISECOND, 0);
            // whole minutes: the same prayer always yields the same time
            int mins = (int) Math.floor(t[i] * 60.0);
            // Fractional hours are truncated to whole minutes. For example, 5.258 h is 315.48 min,
            // so the clock is set to 315 min past midnight, 05:15:00, even on a DST change day.
            e.set(Calendar.MINUTE, mins);
            out[i] = e.getTimeInMillis();
        }
        return out;
    }

    public static final class Next {
        public int prayer;
        public long at;

        public Next(int prayer, long at) {
            this.prayer = prayer;
            this.at = at;
        }
    }

    public static Next next(Context ctx, boolean enabledOnly) {
        return next(Cfg.from(ctx), enabledOnly);
    }
    /**
     * Scans today and the next two days, so a finished today or disabled prayers still find the
     * next one. Returns null when nothing qualifies, such as all prayers disabled or no computable
     * time in three days.
     */
    public static Next next(Cfg c, boolean enabledOnly) {
        long now = System.currentTimeMillis();
        for (int off = 0; off < 3; off++) {
            long[] m = dayMillis(c, off);
            for (int i = 0; i < 5; i++) {
                if (enabledOnly && !c.prayerOn[i]) continue;
                // PRAYER_IDX maps each of the five prayers to its slot among the six events.
                long at = m[PPrefs.PRAYER_IDX[i]];
                // One-second margin: when the alarm fires at the prayer's minute and reschedules
                // straight away, that same prayer is skipped instead of armed again.
                if (at > now + 1000) {
                    return new Next(i, at);
                }
            }
        }
        return null;
    }

    /**
     * Uses the same request code and action as the armed alarm. Extras are not part of
     * PendingIntent matching, so this extra-less intent still cancels it.
     */
    static PendingIntent pi(Context ctx) {
        Intent i = new Intent(ctx, PrayerReceiver.class).setAction(ACTION_PRAYER);
        return PendingIntent.getBroadcast(ctx, 30, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The system shows this for an alarm-clock alarm; it opens the prayer tab.
     */
    static PendingIntent showPi(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class).putExtra("tab", 3)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, 31, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean canExact(Context ctx) {
        // Before API 31, exact alarms need no grant. Any failure reads as "not allowed", so
        // callers take the inexact path.
        if (Build.VERSION.SDK_INT < 31) return true;
        try { return ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .canScheduleExactAlarms(); } catch (Throwable t) { return false; }
    }

    /** Schedule the next enabled prayer and refresh the widgets. */
    public static void schedule(Context ctx) {
        // refresh the mirror read before first unlock, then arm from the live prefs
        ctx = ctx.getApplicationContext();
        // Mirror first, so a later locked reschedule sees the same settings as this arm.
        BootPrefs.mirror(ctx);
        arm(ctx, Cfg.from(ctx));
        PrayerWidget.updateAll(ctx);
    }
    /**
     * Used before first unlock; reads only the boot mirror.
     */
    public static void scheduleLocked(Context ctx) {
        arm(ctx.getApplicationContext(), Cfg.fromBoot(ctx));
    }
    static void arm(Context ctx, Cfg c) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancel first, so turning alarms off or having no enabled prayer leaves no stale alarm.
        am.cancel(pi(ctx));
        // the watchdog runs even while prayer alarms are off
        armWatch(ctx);
        if (!c.on) return;
        Next nx = next(c, true);
        if (nx == null) return;
        Intent i = new Intent(ctx, PrayerReceiver.class).setAction(ACTION_PRAYER)
                .putExtra("k", nx.prayer).putExtra("at", nx.at);
        // Request code 30 as in pi(). FLAG_UPDATE_CURRENT replaces the extras of a pending alarm,
        // so only one prayer alarm ever exists.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 30, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (canExact(ctx)) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(nx.at,
                        showPi(ctx)), pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nx.at, pi);
            }
        } catch (SecurityException se) {
            // If the exact grant is withdrawn between the check and the call, fall back to an
            // inexact alarm. Any other failure leaves nothing armed until the next watchdog.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nx.at, pi); }
            catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /** Self-heal alarm every 6 hours. */
    static void armWatch(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, PrayerReceiver.class).setAction(ACTION_WATCH);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 34, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            // Fires 6 h (21,600,000 ms) from now. It does not repeat: each fire re-arms it through
            // schedule or scheduleLocked.
            long t = System.currentTimeMillis() + 6 * 3600 * 1000L;
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, t, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (Throwable ignored) {}
    }

    /** Test alarm N seconds from now (own request code so a test never
     *  clobbers or cancels the real next-prayer alarm). */
    public static void testIn(Context ctx, int seconds) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, PrayerReceiver.class).setAction(ACTION_TEST);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 33, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // The long multiply avoids int overflow for large second counts.
        long t = System.currentTimeMillis() + seconds * 1000L;
        try {
            if (canExact(ctx)) am.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(t, showPi(ctx)), pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (SecurityException se) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); }
            catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /** If using GPS coords, refresh the cached fix from the freshest last
     *  known location (no permission prompts here); reschedules when moved
     *  more than ~5 km. Only while the app is granted location. */
    public static void refreshLocation(Context ctx) {
        // An index of zero or more is a fixed city; only GPS mode refreshes.
        int city = PPrefs.city(ctx);
        if (city >= 0) return;
        // Either the coarse or the fine grant is enough.
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(
                    Context.LOCATION_SERVICE);
            Location best = null;
            // The newest fix across the enabled providers wins, by fix time.
            for (String pr : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(pr);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best == null) return;
            double[] cur = PPrefs.location(ctx);
            float[] d = new float[1];
            Location.distanceBetween(cur[0], cur[1],
                    best.getLatitude(), best.getLongitude(), d);
            // The first fix is always stored. Later ones are stored only when more than 5000 m
            // from the stored point, so reschedules follow real moves only.
            if (!PPrefs.hasGps(ctx) || d[0] > 5000) {
                PPrefs.setGps(ctx, best.getLatitude(), best.getLongitude());
                schedule(ctx);
            }
        } catch (Exception ignored) {}
    }

    // ---- notification ---------------------------------------------------

    /** channel id for a sound index (sound id baked in: channel sound is
     *  immutable after creation). */
    static String channelId(int sound) {
        // An empty key maps to "prayer_default". Changing a key creates a new channel rather than
        // altering an old channel's sound.
        return "prayer_" + (PPrefs.SOUND_KEYS[sound].isEmpty()
                ? "default" : PPrefs.SOUND_KEYS[sound]);
    }

    /** Create/refresh ALL channels (idempotent). Call liberally. */
    public static void channels(Context ctx) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // silent channel, used while AdhanService plays the sound
        NotificationChannel silent = new NotificationChannel(CH_ALERT,
                "تنبيه الصلاة", NotificationManager.IMPORTANCE_HIGH);
        // No sound and no vibration, so the service's playback is the only audio.
        silent.setSound(null, null); silent.enableVibration(false);
        // Re-creating an existing channel leaves its sound and the user's settings untouched, so
        // repeated calls are harmless.
        nm.createNotificationChannel(silent);
        for (int i = 0; i < PPrefs.SOUNDS.length; i++) {
            NotificationChannel ch = new NotificationChannel(channelId(i),
                    "مواقيت الصلاة: " + PPrefs.SOUNDS[i],
                    NotificationManager.IMPORTANCE_HIGH);
            // CUSTOM stays silent. An empty key keeps the channel's default sound. Any other key
            // plays its raw resource with alarm usage.
            if (i == PPrefs.CUSTOM) {
                ch.setSound(null, null); // custom sound: the channel stays silent
            } else if (!PPrefs.SOUND_KEYS[i].isEmpty()) {
                Uri u = Uri.parse("android.resource://" + ctx.getPackageName()
                        + "/raw/" + PPrefs.SOUND_KEYS[i]);
                ch.setSound(u, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
            nm.createNotificationChannel(ch);
        }
    }

    public static String fmt(long at) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(at);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // 12-hour clock: 0 becomes 12, 13 becomes 1, 12 stays 12. For example, 13:05 gives "1:05"
        // plus the suffix.
        int h12 = h % 12 == 0 ? 12 : h % 12;
        // The suffix switches at 12:00; minutes are zero-padded.
        return h12 + ":" + (m < 10 ? "0" : "") + m + (h >= 12 ? " م" : " ص");
    }

    public static String resKey(int soundIdx) {
        // Returns null for an out-of-range index or an empty key. Callers read null as "nothing to
        // play".
        if (soundIdx < 0 || soundIdx >= PPrefs.SOUND_KEYS.length) return null;
        String k = PPrefs.SOUND_KEYS[soundIdx];
        return k.isEmpty() ? null : k;
    }

    /** The visible notification, shared by all paths. The sound is set on
     *  the builder only before O; from O on the channel owns the sound. */
    static void post(Context ctx, int prayer, String channel) {
        PendingIntent tap = PendingIntent.getActivity(ctx, 32,
                new Intent(ctx, MainActivity.class).putExtra("tab", 3)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("حان وقت صلاة " + PPrefs.PRAYERS[prayer])
                .setContentText(PPrefs.locationName(ctx))
                .setCategory("alarm").setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tap).setAutoCancel(true);
        if (Build.VERSION.SDK_INT < 26) {
            // Fajr (index 0) has its own sound setting; the other prayers share one.
            int s = prayer == 0 ? PPrefs.fajrSound(ctx) : PPrefs.otherSound(ctx);
            String key = PPrefs.SOUND_KEYS[s];
            if (!key.isEmpty()) {
                String rk = resKey(s);
                if (rk != null) b.setSound(Uri.parse("android.resource://"
                    + ctx.getPackageName() + "/raw/" + rk));
            }
        }
        // Notification id 40 + prayer gives each prayer its own slot. A repeat of the same prayer
        // replaces it, while different prayers stack.
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(40 + prayer, b.build());
        } catch (Throwable ignored) {}
    }

    /** At prayer time: start the sound in AdhanService when there is one to
     *  play, then post the notification — on the silent channel if the
     *  service plays, else on the sound's own channel. */
    public static void notifyPrayer(Context ctx, int prayer) {
        // Channels are ensured first, so the channel id passed to post exists.
        channels(ctx);
        int s = prayer == 0 ? PPrefs.fajrSound(ctx) : PPrefs.otherSound(ctx);
        // The custom sound counts only when its file exists. Without the file, CUSTOM goes
        // through resKey like any other index.
        boolean cust = s == PPrefs.CUSTOM && PPrefs.customFile(ctx).exists();
        String key = cust ? null : resKey(s);
        boolean fg = false;
        if (cust || key != null) {
            // fg is true only when the service actually started. Otherwise the sound's own channel
            // is used below.
            fg = AdhanService.start(ctx, PPrefs.PRAYERS[prayer], key, cust);
        }
        // Using the silent channel while the service plays avoids two sounds at once.
        post(ctx, prayer, fg ? CH_ALERT : channelId(s));
    }

    /** Variant for before the first unlock: reads the sound from BootPrefs
     *  and never plays the custom file. */
    public static void notifyLocked(Context ctx, int prayer) {
        channels(ctx);
        SharedPreferences p = BootPrefs.sp(ctx);
        if (prayer < 0 || prayer > 4) prayer = 0; // corrupt/unknown tag
        // Defaults when the mirror lacks a key: sound 1 for Fajr, 0 for the others.
        int s = prayer == 0 ? p.getInt("sFajr", 1) : p.getInt("sOther", 0);
        String key = resKey(s);
        if (key == null) key = resKey(0); // custom/out-of-range → default
        boolean fg = key != null
                && AdhanService.start(ctx, PPrefs.PRAYERS[prayer], key, false);
        // If the service did not start, the post goes to channel 0's channel.
        try { post(ctx, prayer, fg ? CH_ALERT : channelId(0)); }
        catch (Throwable ignored) {}
    }

    /** Sound the settings-screen test will actually play (custom falls
     *  back to the default when no file exists). */
    public static int testSound(Context ctx) {
        // The test always uses the Fajr sound.
        int s = PPrefs.fajrSound(ctx);
        return (s == PPrefs.CUSTOM && !PPrefs.customFile(ctx).exists()) ? 0 : s;
    }

    public static void playTest(Context ctx) {
        channels(ctx);
        int s = testSound(ctx); // custom without a file is already the default
        boolean cust = s == PPrefs.CUSTOM;
        String key = cust ? null : resKey(s);
        boolean fg = (cust || key != null)
                && AdhanService.start(ctx, "الفجر", key, cust);
        // Posted as prayer 0, so the test shares the Fajr notification slot.
        post(ctx, 0, fg ? CH_ALERT : channelId(s));
    }
}
