/*
 * Exercises the adhkar tab (2) and the prayer-adhkar tab (3). It covers counting by clicking
 * cards, the per-day counts kept in Prefs under adhDay and adh_ keys, NotifReceiver's morning and
 * evening posts, UnlockService's response to ACTION_USER_PRESENT, and Speaker's playback. Most
 * checks read state back through the app's static helpers, and idle() runs the main looper after
 * each action so posted work is done before asserting. AppTest clears Speaker.player,
 * Remembrance.current and the adhan hold before each test, and some tests null them again midway
 * to see what the next call does.
 */
package com.branevio.ayahwall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab 2: the adhkar counters, their notifications, and the reminder after unlocking with its voice. */
public class AdhkarTest extends AppTest {

    /**
     * Notifications are read by id, as the asserts use them: 20 and 21 for morning and evening, 71
     * for the unlock reminder.
     */
    ShadowNotificationManager notes() { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)); }

    @Test public void countersCompleteAndResetForTheDay() {
        MainActivity a = open(2);
        Adhkar.D d = Adhkar.all(app).get(12);    // three times
        // Clicks go to the card, the parent of the text view holding the dhikr.
        View card = (View) find(a.getWindow().getDecorView(), d.t).getParent();
        // Entry 12 needs three counts, so two clicks leave it unfinished.
        for (int i = 0; i < 2; i++) card.performClick();
        idle();
        assertEquals(2, AdhkarPage.progress(app, 12));
        // The card is looked up again after idle so the clicks land on the view now shown.
        card = (View) find(a.getWindow().getDecorView(), d.t).getParent();
        card.performClick();
        // The fourth click is past the count of three and must leave progress at 3.
        card.performClick();    // past the count does nothing
        idle();
        assertEquals(3, AdhkarPage.progress(app, 12));
        // The section summary counts finished entries, and entry 12 is now the one done.
        assertTrue(shows(a, "خلّصت ١ من ١٨"));
        // another day's counts read as zero
        Prefs.sp(app).edit().putString("adhDay", "2000-1").commit();
        // With adhDay set to another day, progress ignores the stored count and returns 0.
        assertEquals(0, AdhkarPage.progress(app, 12));
        AdhkarPage.setProgress(app, 5, 1);
        // Writing progress while the stored day is stale also clears entry 12's stored count, not
        // just its reading through progress.
        assertEquals(0, Prefs.sp(app).getInt("adh_12", 0));
        tap(a, "ابدأ عدّ اليوم من جديد");
        // The reset asks first; only the positive button clears the counts.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, AdhkarPage.progress(app, 5));
        // the "now" card opens the section of this time of day
        tap(a, "افتح القسم المناسب");
        // windowSection picks the section for the current time, and the first entry of that
        // section's SECTIONS row must show; 20 characters are enough because shows matches by
        // containment.
        assertTrue(shows(a, Adhkar.all(app).get(AdhkarPage.SECTIONS[AdhkarPage.windowSection(app)][0]).t.substring(0, 20)));
        // every section shows its own entries
        tap(a, "السفر");
        assertTrue(shows(a, Adhkar.all(app).get(57).t.substring(0, 30)));
        // The travel section starts with none of its twelve entries done.
        assertTrue(shows(a, "خلّصت ٠ من ١٢"));
    }

    @Test public void morningAndEveningNotificationsPostAShortDhikr() {
        MainActivity a = open(2);
        tap(a, "أذكار الصباح");
        assertTrue(Prefs.morningOn(app));
        // Switching morning on also schedules an alarm aimed at NotifReceiver.
        assertNotNull(alarmFor(NotifReceiver.class));
        // Calling onReceive directly fires the morning post without waiting for the alarm.
        new NotifReceiver().onReceive(app, new Intent().putExtra("morning", true));
        Notification n = notes().getNotification(20);
        assertEquals("أذكار الصباح", n.extras.getString(Notification.EXTRA_TITLE));
        // The body stays under 170 characters, the same bound DataTest checks on Adhkar.shortOne.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).length() < 170);
        // Tapping the notification reopens MainActivity on tab 2.
        assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("tab", 0));
        // the evening one is off
        new NotifReceiver().onReceive(app, new Intent().putExtra("morning", false));
        // Evening was never switched on, so nothing is posted under id 21.
        assertNull(notes().getNotification(21));
    }

    @Test public void unlockShowsTheCardOrAQuietNotificationOutsideTheGap() {
        MainActivity a = open(2);
        tap(a, "تذكرة كل ما تفتح الموبايل");
        // Switching the reminder on only queues the service start, which Robolectric records
        // without running.
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(a, "كل ٥ دقايق");
        // The service is built and started by hand so that it responds to the unlock broadcasts
        // below.
        Robolectric.buildService(UnlockService.class).create().startCommand(0, 1);
        // no overlay permission: a quiet notification
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNotNull(notes().getNotification(71));
        // rLast holds the time of the last reminder, which starts the five-minute gap.
        long first = Prefs.rLast(app);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(71);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // A second unlock inside the gap posts nothing and leaves rLast as it was.
        assertNull(notes().getNotification(71));    // inside the gap
        assertEquals(first, Prefs.rLast(app));
        // with the permission, the card over the screen
        ShadowSettings.setCanDrawOverlays(true);
        // Setting rLast to 0 puts the next unlock well outside the gap.
        Prefs.setRLast(app, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // With overlay permission the reminder shows as a card, set in Remembrance.current,
        // instead of a notification.
        assertNotNull(Remembrance.current);
        assertNull(notes().getNotification(71));
    }

    @Test public void reminderTypesAndRepeatWhileTheScreenIsOn() {
        MainActivity a = open(2);
        tap(a, "تذكرة كل ما تفتح الموبايل");
        for (String t : new String[]{Remembrance.TYPES[1], Remembrance.TYPES[3], Remembrance.TYPES[4]}) tap(a, t);
        // After the three taps, only bits 0 and 2 of the type mask remain set.
        assertEquals(0b00101, Prefs.rTypes(app));
        // With that mask, pickCard returns TYPES[2] on each of five draws.
        for (int i = 0; i < 5; i++) assertEquals(Remembrance.TYPES[2], Remembrance.pickCard(app).title);
        tap(a, "كل ١٠ دقايق");
        tap(a, "١٠ ثواني");
        Robolectric.buildService(UnlockService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        Notification n = notes().getNotification(71);
        assertEquals(Remembrance.TYPES[2], n.extras.getString(Notification.EXTRA_TITLE));
        // With the ten-second display chosen, the notification times out after 14,000 ms.
        assertEquals(14_000, n.getTimeoutAfter());
        long first = Prefs.rLast(app);
        // Advancing the main looper ten minutes lets the repeat fire while the screen stays on,
        // which moves rLast forward.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(Prefs.rLast(app) > first);
    }

    @Test public void reminderVoicePlaysTheChosenClipUnlessSilentOrDuringTheAdhan() {
        Uri bas3 = Uri.parse("android.resource://" + app.getPackageName() + "/raw/bas_3");
        // MediaInfo gives the bas_3 clip a 600 ms length and no preparation delay, so
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bas3), new ShadowMediaPlayer.MediaInfo(600, 0));
        MainActivity a = open(2);
        tap(a, "تذكرة كل ما تفتح الموبايل");
        tap(a, "البسملة");
        tap(a, "٣");
        // The third variant, labelled ٣, is stored as 2.
        assertEquals(2, Prefs.rVar(app));
        Remembrance.show(app, true);
        idle();
        assertEquals(DataSource.toDataSource(app, bas3), shadowOf(Speaker.player).getDataSource());
        assertTrue(Speaker.player.isPlaying());
        // silent mode keeps it quiet unless loud
        Speaker.player = null;
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Speaker.speak(app);
        // In silent mode speak creates no player.
        assertNull(Speaker.player);
        tap(a, "حتى لو الموبايل صامت");
        Speaker.speak(app);
        // The option to play even when silent overrides the ringer mode.
        assertNotNull(Speaker.player);
        Speaker.player = null;
        // hold marks the adhan as busy for 5000 ms, and speak stays quiet during that time.
        AdhanService.hold(5000);
        Speaker.speak(app);
        assertNull(Speaker.player);
    }

    @Test public void adhkarAfterPrayerCountForTheDay() {
        MainActivity a = open(3);
        SalahAdhkar.Data d = SalahAdhkar.load(app);
        View card = (View) find(a.getWindow().getDecorView(), d.after.get(0).text).getParent();
        // Each click is followed by idle and a fresh lookup of the card, so all three count.
        for (int i = 0; i < 3; i++) { card.performClick(); idle(); card = (View) find(a.getWindow().getDecorView(), d.after.get(0).text).getParent(); }
        assertTrue(shows(a, "خلّصت ١ من ٥"));
        assertTrue(shows(a, d.between.get(1).text));
        // After-prayer entries are keyed as a0, a1 and so on, and the first has reached three.
        assertEquals(3, SalahAdhkar.progress(app, "a0"));
    }
}
