/*
 * Checks the prayer side of the app in three layers. PrayerCalc's times are compared with an
 * independent reference computed by running Node with the adhan package. The prayer tab of
 * MainActivity is checked for city, method, Asr rule, minute adjustments, GPS location, countdown
 * and the qibla compass. The alarm chain through PrayerManager, PrayerReceiver, AdhanService,
 * BootReceiver, ReviveReceiver and UnlockService is checked last. Settings are changed through the
 * UI or PPrefs and Prefs, then the screen, alarms, notifications and started services are compared
 * with what PrayerManager computes from the same settings. Receivers are driven by calling
 * onReceive directly with PrayerManager's actions, and alarms are found with alarmFor.
 */
package com.branevio.ayahwall;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.UserManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab 3: the times, location, method and adjustments, the alerts with the adhan, their re-arming, and the qibla. */
public class PrayerTest extends AppTest {

    /**
     * Shadow of the notification manager, used to read posted notifications back by id.
     */
    ShadowNotificationManager notes() { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)); }

    /** Reference times from the npm package adhan (its own method adjustments left out), in minutes after local midnight. */
    static int[] adhan(double lat, double lng, String method, boolean hanafi, int y, int m, int d, int tz) throws Exception {
        // Builds a one-line script for Node. The month goes straight into a JavaScript Date, where
        // 0 is January, so 2026, 2, 15 is 15 March. Each time becomes whole UTC minutes, is
        // shifted by tz hours and is wrapped into 0 to 1439 by the double modulo. For example,
        // with tz -4 a UTC minute of 100 gives -140, then -140 % 1440 = -140, plus 1440 = 1300,
        // which is 21:40 local.
        String js = "const a=require('adhan');const p=a.CalculationMethod." + method + "();"
                + "p.methodAdjustments={fajr:0,sunrise:0,dhuhr:0,asr:0,maghrib:0,isha:0};p.madhab=a.Madhab." + (hanafi ? "Hanafi" : "Shafi") + ";"
                + "const t=new a.PrayerTimes(new a.Coordinates(" + lat + "," + lng + "),new Date(" + y + "," + m + "," + d + "),p);"
                + "console.log(['fajr','sunrise','dhuhr','asr','maghrib','isha'].map(k=>((Math.round(t[k].getTime()/60000)+" + tz * 60 + ")%1440+1440)%1440).join(' '))";
        // Needs node and the adhan package on the machine. Error output is merged into the
        // captured text, so a failed run shows its message in the exit-code assertion below.
        Process p = new ProcessBuilder("node", "-e", js).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        String[] f = out.split(" ");
        int[] r = new int[6];
        for (int i = 0; i < 6; i++) r[i] = Integer.parseInt(f[i]);
        return r;
    }

    static void near(double[] lat_lng, int method, String adhanMethod, boolean hanafi, int y, int m, int d, int tz) throws Exception {
        // The reference and PrayerCalc get the same coordinates, date, zone and madhab; the
        // reference's own method adjustments are zeroed so both compare the raw method.
        int[] ref = adhan(lat_lng[0], lat_lng[1], adhanMethod, hanafi, y, m, d, tz);
        double[] t = PrayerCalc.times(y, m, d, lat_lng[0], lat_lng[1], tz, method, hanafi, null);
        for (int i = 0; i < 6; i++) {
            // PrayerCalc returns hours, floored here to whole minutes. A difference is measured
            // both ways round the day, so 1439 against 1 counts as 2 and still passes.
            int mine = (int) Math.floor(t[i] * 60);
            int diff = Math.abs(mine - ref[i]);
            assertTrue(adhanMethod + " " + PrayerCalc.NAMES[i] + ": " + mine + " vs " + ref[i], Math.min(diff, 1440 - diff) <= 2);
        }
    }

    @Test public void timesMatchAnIndependentReferenceForEachMethod() throws Exception {
        // Each line pairs a PrayerCalc method index (0 to 6) with the adhan method of the same
        // name. Each uses its own city, date and fixed zone offset, and the lines cover both Asr
        // rules and several seasons.
        near(Cities.LL[0], 0, "Egyptian", false, 2026, 2, 15, 2);
        near(Cities.LL[23], 2, "UmmAlQura", false, 2026, 6, 1, 3);
        near(Cities.LL[1], 1, "MuslimWorldLeague", true, 2026, 11, 20, 2);
        near(new double[]{24.8607, 67.0011}, 3, "Karachi", true, 2026, 0, 10, 5);
        near(new double[]{43.6532, -79.3832}, 4, "NorthAmerica", false, 2026, 9, 3, -4);
        near(Cities.LL[28], 5, "Kuwait", false, 2026, 4, 5, 3);
        near(Cities.LL[29], 6, "Qatar", false, 2026, 8, 9, 3);
        near(Cities.LL[40], 1, "MuslimWorldLeague", false, 2026, 11, 21, 0);
    }

    @Test public void pageShowsTodaysTimesForTheChosenCityMethodAndAsr() {
        MainActivity a = open(3);
        // City row 23 and method row 2 are picked through the list dialogs; the header line then
        // joins the city and the method label.
        tap(a, "اختار مدينة");
        item(23);
        tap(a, PrayerCalc.METHODS[0]);
        item(2);
        assertEquals(2, PPrefs.method(app));
        assertTrue(shows(a, "مكة المكرمة  •  أم القرى (مكة)"));
        long[] t = PrayerManager.dayMillis(app, 0);
        // All six times on screen are today's dayMillis values formatted by PrayerManager.fmt.
        for (int i = 0; i < 6; i++) assertTrue(PrayerCalc.NAMES[i], shows(a, PrayerManager.fmt(t[i])));
        tap(a, PPrefs.ASR[1]);
        // The second Asr choice gives a later Asr than the first.
        assertTrue(PrayerManager.dayMillis(app, 0)[3] > t[3]);
        // the hero counts down to the next prayer, once a second
        TextView count = a.prayerPage.heroCount;
        // Advancing the looper one second lets the countdown tick at least once. The shown text is
        // then rebuilt from next()'s time: 3725 seconds left would read 01:02:05.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(count.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        PrayerManager.Next nx = PrayerManager.next(app, false);
        long secs = (nx.at - System.currentTimeMillis()) / 1000;
        assertEquals(String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60), count.getText().toString());
        assertEquals(PPrefs.PRAYERS[nx.prayer], a.prayerPage.heroName.getText().toString());
        // qibla from Makkah's neighbour cities: Cairo about 136 degrees
        tap(a, "اختار مدينة");
        item(0);
        // Cairo's qibla rounds to 136 degrees and London's to 119, and the page prints the chosen
        // city's value.
        assertEquals(136, Math.round(PrayerCalc.qibla(30.0444, 31.2357)));
        assertTrue(shows(a, "اتجاه القبلة: 136° من الشمال"));
        assertEquals(119, Math.round(PrayerCalc.qibla(51.5074, -0.1278)));
    }

    @Test public void compassTurnsTheUserToTheQibla() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor must exist before the tab opens so the compass listens to it.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        MainActivity a = open(3);
        QiblaView q = a.prayerPage.qibla;
        assertTrue(shows(a, "ثبّت الموبايل أفقي لحظة..."));
        // With the qibla at 136 degrees, a heading of 0 asks for a 136 degree right turn. A
        // heading of 200 is past it, so the text asks for 200 - 136 = 64 degrees to the left. A
        // heading of 136.1 counts as on the qibla.
        face(sm, 0, q);          // facing true north from Cairo: turn right
        assertTrue(shows(a, "لف الموبايل يمين حوالي 136°"));
        face(sm, 200, q);        // past it: turn left
        assertTrue(shows(a, "لف الموبايل شمال حوالي 64°"));
        face(sm, 136.1, q);
        assertTrue(shows(a, "أنت على القبلة"));
    }

    /** A flat phone whose top points at the given true bearing. */
    static void face(SensorManager sm, double bearing, QiblaView q) {
        // A flat phone turned by θ about the vertical axis has rotation vector (0, 0, sin θ/2, cos
        // θ/2). θ is the bearing less the view's decl, with its sign flipped because compass
        // bearings run clockwise. For bearing 0 and decl 0, half is 0 and the quaternion is the
        // identity.
        double half = Math.toRadians(bearing - q.decl) / -2;
        SensorEvent e = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build();
        q.have = false;
        shadowOf(sm).sendSensorEventToListeners(e);
        // Idles so the view's text reflects the event before the caller checks it.
        idle();
    }

    @Test public void adjustmentsMoveATimeByMinutes() {
        MainActivity a = open(3);
        long before = PrayerManager.dayMillis(app, 0)[0];
        // The label showing "0" minutes belongs to the first adjustment row; child 3 of that row
        // is the plus button.
        TextView plus = (TextView) ((android.view.ViewGroup) find(a.getWindow().getDecorView(), "0 د").getParent()).getChildAt(3);
        plus.performClick();
        plus.performClick();
        assertEquals(2, PPrefs.adj(app, 0));
        // Each click adds one minute, so two clicks move Fajr exactly 120000 ms.
        assertEquals(before + 2 * 60_000, PrayerManager.dayMillis(app, 0)[0]);
        // the six-times card follows at once
        android.view.ViewGroup card = (android.view.ViewGroup) find(a.getWindow().getDecorView(), PrayerCalc.NAMES[1]).getParent().getParent();
        assertEquals(PrayerManager.fmt(before + 2 * 60_000), ((TextView) ((android.view.ViewGroup) card.getChildAt(1)).getChildAt(1)).getText().toString());
        for (int i = 0; i < 40; i++) plus.performClick();
        // Forty more clicks stop at 30, the upper bound of an adjustment.
        assertEquals(30, PPrefs.adj(app, 0));
    }

    @Test public void gpsLocationFromTheLastKnownFix() {
        // a phone without a rotation-vector sensor: the compass runs on accelerometer + magnetometer
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 3)).setup();
        MainActivity a = c.get();
        idle();
        tap(a, "اختار مدينة");
        item(23);
        // refused: the page shows the fallback that the times follow
        tap(a, "استخدم موقعي");
        // Request code 7 is the location request. A refusal leaves no GPS location, and the header
        // falls back to Cities.NAMES[0].
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows(a, Cities.NAMES[0] + "  •  "));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(21.4225); l.setLongitude(39.8262); l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // With a fix available but no permission yet, the tap only asks for permission, so hasGps
        // stays false.
        tap(a, "استخدم موقعي");
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(PPrefs.hasGps(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // A granted permission stores the last known fix and sets city to -1, which the header
        // shows as the user's own location.
        assertEquals(-1, PPrefs.city(app));
        assertEquals(21.4225, PPrefs.location(app)[0], 1e-9);
        assertTrue(shows(a, "موقعي"));
        // a fix that comes after the app is left rebuilds the page, and its compass waits for the return
        c.pause();
        l.setLatitude(24.4672); l.setLongitude(39.6112);
        shadowOf(lm).simulateLocation(l);
        idle();
        assertEquals(24.4672, PPrefs.location(app)[0], 1e-9);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        c.resume();
        assertTrue(shadowOf(sm).hasListener(a.prayerPage.qibla, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
    }

    @Test public void timesKeepTheWallClockOnTheDayTheClocksChange() {
        TimeZone was = TimeZone.getDefault();
        // The default zone is switched to London, and the finally block restores it so later tests
        // keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            PPrefs.setCity(app, 40);
            int d = 1;
            while (noonOffset(d) == noonOffset(d - 1)) d++;
            // the sun keeps its hours: each event comes about a day of real time after the day before's
            long[] before = PrayerManager.dayMillis(app, d - 1), on = PrayerManager.dayMillis(app, d);
            // On a one-hour change, times converted through the wrong day's offset would be 23 or
            // 25 hours apart. That is far outside the 5 minute tolerance allowed for the sun's
            // daily drift.
            for (int i = 0; i < 6; i++) assertEquals(PrayerCalc.NAMES[i], 86_400_000, on[i] - before[i], 5 * 60_000);
        } finally {
            TimeZone.setDefault(was);
        }
    }

    /**
     * Returns the zone offset in milliseconds at local noon, days from today; noon keeps clear of
     * the early-morning hour in which clocks change.
     */
    static int noonOffset(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return TimeZone.getDefault().getOffset(c.getTimeInMillis());
    }

    @Test public void alertArmsTheNextPrayerAndTheReceiverPostsAndPlaysTheAdhan() {
        MainActivity a = open(3);
        tap(a, "تنبيه بوقت الصلاة");
        assertTrue(PPrefs.on(app));
        PrayerManager.Next nx = PrayerManager.next(app, true);
        ShadowAlarmManager.ScheduledAlarm al = alarmFor(PrayerReceiver.class);
        assertNotNull(al);
        // The armed alarm's intent carries the prayer index in "k" and its time in "at", matching
        // next(app, true).
        Intent fired = shadowOf(al.operation).getSavedIntent();
        assertEquals(nx.prayer, fired.getIntExtra("k", -1));
        assertEquals(nx.at, fired.getLongExtra("at", 0));
        // Firing prayer 1 posts its notification as id 41 and starts the adhan service with the
        // sound key for that prayer.
        new PrayerReceiver().onReceive(app, new Intent(PrayerManager.ACTION_PRAYER).putExtra("k", 1));
        assertEquals("حان وقت صلاة الظهر", notes().getNotification(41).extras.getString(Notification.EXTRA_TITLE));
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals("adhan1", svc.getStringExtra("key"));
        // the service plays the chosen sound and counts as busy meanwhile
        Uri u = Uri.parse("android.resource://" + app.getPackageName() + "/raw/adhan1");
        // The shadow player only knows sources registered beforehand, so the URI the service will
        // set is given a 3000 ms length first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AdhanService s = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
        idle();
        // While the sound plays, AdhanService.busy() reports true and the service's foreground
        // notification repeats the prayer title.
        assertTrue(s.mp.isPlaying());
        assertTrue(AdhanService.busy());
        assertEquals("حان وقت صلاة الظهر", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // a switched-off prayer posts nothing; the alarm is re-armed either way
        PPrefs.setPrayerOn(app, 2, false);
        new PrayerReceiver().onReceive(app, new Intent(PrayerManager.ACTION_PRAYER).putExtra("k", 2));
        // With prayer 2 switched off, no notification appears under id 42, yet the receiver still
        // arms the next alarm.
        assertNull(notes().getNotification(42));
        assertNotNull(alarmFor(PrayerReceiver.class));
    }

    @Test public void testAlarmInAMinuteAndOwnSound() throws Exception {
        MainActivity a = open(3);
        tap(a, "اختبر الأذان بعد دقيقة");
        boolean found = false;
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (PrayerManager.ACTION_TEST.equals(shadowOf(al.operation).getSavedIntent().getAction())) {
                found = true;
                // The test alarm fires about a minute from now, within two seconds.
                assertEquals(System.currentTimeMillis() + 60_000, al.triggerAtTime, 2000);
            }
        assertTrue(found);
        new PrayerReceiver().onReceive(app, new Intent(PrayerManager.ACTION_TEST));
        // The test fire posts id 40 with the Fajr title and plays the Fajr sound key.
        assertEquals("حان وقت صلاة الفجر", notes().getNotification(40).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("adhan2", shadowOf(app).getNextStartedService().getStringExtra("key"));
        // the preview plays the Fajr sound here and now
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.adhan2),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(a, "▶");
        assertTrue(a.prayerPage.mp.isPlaying());
        // an own sound file, picked from the phone, becomes the sound
        tap(a, "أضف ملف صوت من عندي");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = new File(app.getCacheDir(), "my-adhan.mp3");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{1, 2, 3}); }
        // The picker result points at a 3-byte file. It is copied into the app, becomes the Fajr
        // sound under PPrefs.CUSTOM and keeps its file name, and the next test fire marks the
        // service start as custom.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals(3, PPrefs.customFile(app).length());
        assertEquals(PPrefs.CUSTOM, PPrefs.fajrSound(app));
        assertEquals("my-adhan.mp3", PPrefs.customName(app));
        new PrayerReceiver().onReceive(app, new Intent(PrayerManager.ACTION_TEST));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("custom", false));
    }

    @Test public void watchdogBootAndReviveReArm() {
        PPrefs.setOn(app, true);
        Prefs.setShadeOn(app, true);
        Prefs.setMorningOn(app, true);
        // The reset that follows clears the alarms set here, so each later check only sees what
        // the receiver under test armed.
        PrayerManager.schedule(app);    // also mirrors the settings for the locked boot
        ShadowAlarmManager.reset();
        // after a reboot, before the first unlock: only the prayer alarm, from the mirror
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        // Before the first unlock, only the prayer alarm is armed, from the mirrored settings. The
        // reminder alarm and the unlock service wait.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNotNull(alarmFor(PrayerReceiver.class));
        assertNull(alarmFor(NotifReceiver.class));
        assertNull(shadowOf(app).getNextStartedService());
        // Even locked, a Fajr fire (k 0) starts the adhan service with the Fajr sound.
        new PrayerReceiver().onReceive(app, new Intent(PrayerManager.ACTION_PRAYER).putExtra("k", 0));
        assertEquals("adhan2", shadowOf(app).getNextStartedService().getStringExtra("key"));
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(true);
        ShadowAlarmManager.reset();
        // After an unlocked boot, both alarms are armed and UnlockService is started.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarmFor(PrayerReceiver.class));
        assertNotNull(alarmFor(NotifReceiver.class));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.reset();
        // The watchdog action re-arms both alarms; the revive broadcast re-arms the prayer alarm
        // and restarts UnlockService.
        new PrayerReceiver().onReceive(app, new Intent(PrayerManager.ACTION_WATCH));
        assertNotNull(alarmFor(PrayerReceiver.class));
        assertNotNull(alarmFor(NotifReceiver.class));
        ShadowAlarmManager.reset();
        new ReviveReceiver().onReceive(app, new Intent(ReviveReceiver.ACTION));
        assertNotNull(alarmFor(PrayerReceiver.class));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void ongoingNotificationShowsTheNextPrayerAndTimeLeft() {
        MainActivity a = open(0);
        tap(a, "الصلاة الجاية والوقت الفاضل في الشريط");
        UnlockService s = Robolectric.buildService(UnlockService.class).create().startCommand(0, 1).get();
        PrayerManager.Next nx = PrayerManager.next(app, false);
        String text = shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
        // The ongoing text names the next prayer and its formatted time, followed by the time
        // left.
        assertTrue(text, text.startsWith("الصلاة الجاية: " + PPrefs.PRAYERS[nx.prayer] + " " + PrayerManager.fmt(nx.at) + "  ·  فاضل "));
        // a prayer setting change refreshes it at once
        a.showTab(3);
        tap(a, "اختار مدينة");
        item(23);
        // Picking a new city restarts UnlockService so the ongoing notification follows the new
        // times at once.
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
