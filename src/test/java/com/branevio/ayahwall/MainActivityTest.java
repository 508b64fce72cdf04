/*
 * Drives MainActivity as a whole. It checks the default tab and tab switching by the header menu,
 * by showTab, and by the tab extra at creation and on onNewIntent. It also covers the location
 * dialog shown only before onboarding, the support dialog that first appears on the fifth open,
 * and the update check against a local HttpServer from UpdateServer. Prefs persist across open()
 * calls within a test, and the once-only checks depend on that.
 */
package com.branevio.ayahwall;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import stubs.UpdateServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test public void opensOnHomeAndSwitchesTabsByMenuAndIntent() {
        // Nulling MushafData.all makes the home page load the mushaf data itself before pageOf can
        // be used.
        MushafData.all = null;    // a fresh process
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Without a tab extra the activity opens on tab 1.
        assertEquals(1, a.tab);
        Ayat.A verse = Ayat.ofDay(app);
        ((android.view.View) find(a.getWindow().getDecorView(), verse.t).getParent()).performClick();
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(MushafData.pageOf(MushafData.indexOf(verse.n, verse.a)), reader.getIntExtra("page", 0));
        ((android.view.ViewGroup) ((android.view.ViewGroup) a.content.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();   // the search box
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("search", false));
        // the header's menu lists the tabs
        ((Header) ((android.view.ViewGroup) a.content.getParent()).getChildAt(0)).menuBtn.performClick();
        // Menu item 1 leads to tab 0, so list positions are not tab numbers.
        item(1);
        assertEquals(0, a.tab);
        assertTrue(shows(a, "غيّر الخلفية دلوقتي"));
        // a notification's tab extra reaches the open activity
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 2)).setup();
        idle();
        assertTrue(shows(c.get(), "الأقسام"));
        // A new intent carrying tab 3 switches the activity that is already open.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("tab", 3));
        idle();
        assertEquals(3, c.get().tab);
        assertTrue(shows(c.get(), "مواقيت الصلاة"));
    }

    @Test public void eachTabNumberOpensItsPage() {
        MainActivity a = open(1);
        // Each mark is text expected on its tab; tabs 4, 7 and 8 have empty marks and are skipped.
        String[] marks = {"الخلفية", Ayat.ofDay(app).t.substring(0, 20), "الأذكار", "الصلاة الجاية", "", "الختمة", "المجموع الكلي", "", "", "الصيغ", "السياسات والشروط"};
        for (int t = 0; t < marks.length; t++) {
            if (marks[t].isEmpty()) continue;
            a.showTab(t);
            idle();
            assertTrue("tab " + t, shows(a, marks[t]));
        }
    }

    @Test public void firstStartAsksTheLocationOnce() {
        PPrefs.setOnboarded(app, false);
        open(1);
        assertNotNull(dialog());
        item(1);
        // Item 1 in the first dialog leads to a second list, where item 2 sets city 2.
        item(2);
        assertEquals(2, PPrefs.city(app));
        ShadowDialog.reset();
        open(1);
        // The onboarded flag was saved, so a second open asks nothing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void supportShowsOnceAfterSomeOpensAndCopiesTheNumber() {
        for (int i = 0; i < 4; i++) open(1);
        // The first four opens show no dialog; the fifth shows the support dialog.
        assertNull(ShadowDialog.getLatestDialog());
        open(1);
        assertTrue(dialog().isShowing());
        ((android.view.View) find(dialog().getWindow().getDecorView(), Support.NUMBER).getParent()).performClick();
        assertEquals(Support.NUMBER, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        ShadowDialog.reset();
        open(1);
        // The support dialog does not show again.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** About's check against the stand-in server: newer, the same, or no server at all. */
    @Test public void updateCheckFindsNewerSameOrNoServer() throws Exception {
        HttpServer s = UpdateServer.start(18787, "1.2", "http://127.0.0.1/app.apk", "تحسينات");
        try {
            Prefs.sp(app).edit().putString("updUrl", "http://127.0.0.1:18787/update.json").commit();
            MainActivity a = open(10);
            // The check at start runs off the main thread, so waitFor polls until a.update is
            // filled.
            waitFor(() -> a.update != null);   // the silent check at start
            assertEquals("1.2", a.update.version);
            // Clearing the result means the manual check below must find the update again.
            a.update = null;
            tap(a, "شوف فيه تحديث؟");
            waitFor(() -> shows(a, "فيه تحديث جديد"));
            a.showTab(0);
            // The home tab then shows a banner with the new version.
            assertTrue(shows(a, "فيه إصدار جديد 1.2"));
            tap(a, "تجاهل الإصدار ده");
            // Ignoring stores the version and hides the banner.
            assertEquals("1.2", Prefs.updateIgnored(app));
            assertFalse(shows(a, "فيه إصدار جديد"));
        } finally { s.stop(0); }
        // an ignored version stays quiet at start
        s = UpdateServer.start(18787, "1.2", "", "");
        try {
            MainActivity a = open(1);
            // There is no signal to wait on here, so a fixed wait shows the ignored 1.2 never sets
            // a.update.
            Thread.sleep(1500); idle();
            assertNull(a.update);
        } finally { s.stop(0); }
        s = UpdateServer.start(18787, "1.0", "", "");
        try {
            MainActivity a = open(10);
            tap(a, "شوف فيه تحديث؟");
            // A server offering 1.0 means the app is up to date.
            waitFor(() -> shows(a, "أنت على آخر إصدار"));
        } finally { s.stop(0); }
        // No server listens on 18787 now, and updUrl still points there, so the check ends on the
        // try-again message.
        MainActivity a = open(10);
        tap(a, "شوف فيه تحديث؟");
        waitFor(() -> shows(a, "حاول تاني"));
    }
}
