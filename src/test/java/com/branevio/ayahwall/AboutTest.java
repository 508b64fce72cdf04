/*
 * Drives the About tab (tab 10) through the shared AppTest harness. It checks three things: the
 * policy text with a licence list that expands and collapses on its header, the two outbound links
 * caught as started activities, and the crash record kept by Crash from being saved to being shown
 * and then cleared.
 */
package com.branevio.ayahwall;

import android.net.Uri;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About tab: the policies with the collapsible licences, and the last crash. */
public class AboutTest extends AppTest {

    @Test public void policiesShowWithTheLicencesCollapsed() {
        MainActivity a = open(10);
        assertTrue(shows(a, "الخصوصية"));
        assertTrue(shows(a, "•  التطبيق مفيهوش حسابات"));
        // find skips any view that is not VISIBLE, so null here means the licence lines are hidden
        // or not built while collapsed.
        View licence = find(a.getWindow().getDecorView(), "quran-json", false);
        assertEquals(null, licence);
        tap(a, "▸  حقوق وتراخيص");
        assertTrue(shows(a, "quran-json"));
        assertTrue(shows(a, "quran-meta"));
        // The header's arrow changes from ▸ to ▾ once expanded, so collapsing has to tap the new
        // text.
        tap(a, "▾  حقوق وتراخيص");
        assertEquals(null, find(a.getWindow().getDecorView(), "quran-meta", false));
    }

    @Test public void linksOpenTheSiteAndWhatsApp() {
        MainActivity a = open(10);
        tap(a, "زيارة منصة الراشدي التعليمية");
        // getNextStartedActivity takes the queued intent off, so each link is read right after its
        // own tap.
        assertEquals("https://rashidi.example", shadowOf(app).getNextStartedActivity().getDataString());
        tap(a, "كلّم الأستاذ على واتساب");
        Uri wa = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("/" + Support.WA_NUMBER, wa.getPath());
        assertEquals(Support.WA_TEXT, wa.getQueryParameter("text"));
    }

    @Test public void uncaughtCrashIsSavedShownAndCleared() {
        MainActivity a = open(10);
        // The handler the app installed is called directly, so the crash is recorded while the
        // test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(Crash.last(app).contains("IllegalStateException: boom"));
        // A long click on the version line opens the dialog holding the saved crash; its positive
        // button empties Crash.last.
        find(a.getWindow().getDecorView(), "الإصدار 1.0", false).performLongClick();
        idle();
        assertTrue(find(dialog().getWindow().getDecorView(), "boom", false) != null);
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", Crash.last(app));
    }
}
