package com.branevio.ayahwall;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the app as its users start it, and ways to find, tap and wait on what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;

    @Before public void app() {
        app = RuntimeEnvironment.getApplication();
        // a port where nothing listens, for the silent update check at start; onboarding asked already
        Prefs.sp(app).edit().putString("updUrl", "http://127.0.0.1:9/update.json").commit();
        PPrefs.setOnboarded(app, true);
        // the app's own statics outlive a test, as they would a process
        AdhanService.busyUntil = 0;
        Speaker.player = null;
        Remembrance.current = null;
    }

    MainActivity open(int tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab)).setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits up to ten seconds for work done on other threads, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** The first shown text view under root whose text is s (or contains it, when whole is false). */
    static TextView find(View root, String s, boolean whole) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            String t = ((TextView) root).getText().toString();
            if (whole ? t.equals(s) : t.contains(s)) return (TextView) root;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s, whole);
                if (t != null) return t;
            }
        return null;
    }

    static TextView find(View root, String s) { return find(root, s, true); }

    static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    static boolean shows(android.app.Activity a, String s) { return find(a.getWindow().getDecorView(), s, false) != null; }

    static TextView tap(View root, String s) {
        TextView t = find(root, s);
        assertNotNull("no view shows " + s, t);
        t.performClick();
        idle();
        return t;
    }

    static TextView tap(android.app.Activity a, String s) { return tap(a.getWindow().getDecorView(), s); }

    /** The alarm pending for a receiver of the app, or null. */
    ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) return al;
        }
        return null;
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Taps the list item of the latest dialog. */
    static void item(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf((AlertDialog) d).clickOnItem(i);
        idle();
    }
}
