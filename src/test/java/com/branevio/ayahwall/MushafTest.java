/*
 * Drives MushafActivity under Robolectric through its reading features: paging by buttons and
 * swipes, the surah, juz and quarter lists, the go-to dialog, search, display settings, bookmarks
 * and the per-ayah dialog. Each test opens a reader at a page with reader(), then acts through the
 * activity's own methods or the tap, item, dialog and edit helpers from AppTest. It then checks
 * the page, the selected ayah index or state kept by MushafData. Display choices and bookmarks
 * outlive the activity, so a second reader in the same test sees them.
 */
package com.branevio.ayahwall;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mushaf reader: pages, lists, go to, search, bookmarks and the ayah dialog. */
public class MushafTest extends AppTest {

    /**
     * Passes the start page in the "page" extra, runs setup (create, start, resume), then idles
     * the main looper so posted work has finished before any assertion.
     */
    MushafActivity reader(int page) {
        MushafActivity m = Robolectric.buildActivity(MushafActivity.class, new Intent(app, MushafActivity.class).putExtra("page", page)).setup().get();
        idle();
        return m;
    }

    /**
     * Fakes a horizontal drag as down, move and up events 10 ms apart at y 800. A positive dx
     * starts at x 100 and moves right: with 600 the finger goes 100, 400, 700. A negative dx
     * starts at 900 and moves left: with -600 it goes 900, 600, 300. The test expects the
     * rightward drag to advance one page and the leftward one to go back.
     */
    void swipe(MushafActivity m, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = dx > 0 ? 100 : 900;
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 800, 0));
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 800, 0));
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 800, 0));
        idle();
    }

    @Test public void pagesListsAndGoTo() {
        MushafActivity m = reader(1);
        assertEquals("صفحة ١", m.title.getText().toString());
        assertEquals("١ من ٦٠٤", m.pageLbl.getText().toString());
        tap(m, "التالية");
        assertEquals(2, m.page);
        tap(m, "السابقة");
        tap(m, "السابقة");       // nothing before the first page
        assertEquals(1, m.page);
        swipe(m, 600);
        assertEquals(2, m.page);
        swipe(m, -600);
        assertEquals(1, m.page);
        m.surahs();
        // The surah list has 114 rows; row index 1, the second surah, lands on page 2.
        assertEquals(114, shadowOf(dialog()).getItems().length);
        item(1);
        assertEquals(2, m.page);
        m.juzs();
        item(1);
        // Juz row index 1 opens on page 22.
        assertEquals(22, m.page);
        m.quarters();
        // Quarter rows run four to a hizb, so indices 0 to 3 belong to the first hizb and index 4
        // starts the second.
        item(4);                  // hizb 2
        assertEquals(MushafData.pageOf(MushafData.quarterFirst[4]), m.page);
        enter(m, "٢:٢٥٥");
        // Arabic-Indic digits are read like Latin ones: surah 2, ayah 255 lands on page 42, and
        // that ayah's global index becomes the selection.
        assertEquals(42, m.page);
        assertEquals(MushafData.indexOf(2, 255), m.sel);
        // an ayah past either end of the surah stays in the surah
        enter(m, "2:999");
        // Ayah 999 is clamped to the last ayah of surah 2, which is one before surah 3's first
        // global index and sits on page 49.
        assertEquals(49, m.page);
        assertEquals(MushafData.surahFirst[3] - 1, m.sel);
        enter(m, "2:0");
        // Ayah 0 is clamped up to the surah's first ayah.
        assertEquals(MushafData.surahFirst[2], m.sel);
        // A bare number is taken as a page.
        enter(m, "604");
        assertEquals(604, m.page);
        // Page 700 is past 604, surah 115 past 114, and a letter is no number; all three give the
        // same toast. The reset before each entry makes sure the toast read back came from that
        // entry.
        for (String bad : new String[]{"٧٠٠", "115:1", "ب"}) {
            ShadowToast.reset();
            enter(m, bad);
            assertEquals("اكتب رقم صفحة أو سورة:آية", ShadowToast.getTextOfLatestToast());
        }
        // The page reached by the last go-to is stored, so lastPage reads 604.
        assertEquals(604, MushafData.lastPage(app));
    }

    /** Types into the go-to dialog and presses its button. */
    static void enter(MushafActivity m, String s) {
        m.goTo();
        // Finds the text field inside the go-to dialog's window and fills it before the positive
        // button is pressed.
        edit(dialog().getWindow().getDecorView()).setText(s);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void themeSizeKeepOnAndFullScreen() {
        MushafActivity m = reader(3);
        // Size step 2 maps to a 26 font size.
        m.size(2);
        assertEquals(26, m.fontSize());
        m.keepToggle();
        assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        m.fsBtn.performClick();
        assertEquals(View.GONE, m.topBar.getVisibility());
        // In full screen, back first brings the bars back instead of finishing the activity.
        m.onBackPressed();
        assertEquals(View.VISIBLE, m.topBar.getVisibility());
        assertFalse(m.isFinishing());
        m.theme();
        item(1);
        assertEquals(1, m.mode());
        // A fresh reader opened after choosing theme row 1 is dark and still sets the
        // keep-screen-on flag, so both choices persist.
        MushafActivity night = reader(3);
        assertTrue(night.dark);
        assertTrue((night.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test public void searchFindsSurahNamesAndAyatWithTheTwoLetterRule() throws Exception {
        MushafActivity m = reader(1);
        // A one-letter query is refused with a toast and opens no dialog.
        m.runSearch("ا");
        assertEquals("اكتب كلمتين على الأقل", ShadowToast.getTextOfLatestToast());
        // The results dialog does not appear synchronously, so the shadow's latest dialog is
        // cleared first and then polled until a new one shows.
        ShadowDialog.reset();
        m.runSearch("الرحمن");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        CharSequence[] rows = shadowOf(dialog()).getItems();
        assertEquals("سورة الرحمن", rows[0].toString());
        item(0);
        assertEquals(MushafData.pageOf(MushafData.surahFirst[55]), m.page);
        ShadowDialog.reset();
        // A word found in more than 80 ayat fills the list with exactly 80 rows.
        m.runSearch("قال");      // more than 80 ayat: the first 80
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(80, shadowOf(dialog()).getItems().length);
    }

    @Test public void bookmarksToggleListAndDelete() {
        MushafActivity m = reader(5);
        m.star.performClick();
        // pageFirst is indexed from zero, so index 4 holds the first ayah of page 5, which the
        // star bookmarks.
        int first = MushafData.pageFirst[4];
        assertTrue(MushafData.bookmarks(app).contains(first));
        m.ayahDialog(first + 2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The ayah bookmarked from the dialog comes back at position 0, ahead of the earlier star
        // bookmark, so the list runs newest first.
        assertEquals(first + 2, (int) MushafData.bookmarks(app).get(0));
        m.go(9);
        m.bookmarks();
        AlertDialog d = dialog();
        assertEquals(2, d.getListView().getAdapter().getCount());
        // Row 1 is the older star bookmark, so choosing it returns to page 5 from page 9.
        item(1);
        assertEquals(5, m.page);
        m.bookmarks();
        d = dialog();
        // Long-pressing row 0 deletes the newest bookmark and leaves only the star one.
        d.getListView().getOnItemLongClickListener().onItemLongClick(d.getListView(), null, 0, 0);
        assertEquals(1, MushafData.bookmarks(app).size());
        assertEquals(first, (int) MushafData.bookmarks(app).get(0));
    }

    @Test public void ayahDialogShowsTafsirSharesAndSetsTheWallpaper() throws Exception {
        MushafActivity m = reader(1);
        m.ayahDialog(0);
        View box = dialog().getWindow().getDecorView();
        assertNotNull(find(box, MushafData.tafsir(app, 0)));
        assertTrue(MushafData.tafsir(app, 0).startsWith("نبدأ القراءة باسم الله"));
        // Sharing writes a PNG to the cache's shares folder, named by surah and ayah (1 and 1 for
        // index 0). It then starts a chooser wrapping a send intent whose stream is that file's
        // content URI.
        tap(box, "شارك كصورة");
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(m).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.ayahwall.files/shares/ayah-1-1.png", uri.toString());
        assertTrue(new File(app.getCacheDir(), "shares/ayah-1-1.png").length() > 0);
        // The neutral button renders the ayah as the lock-screen wallpaper; the test polls until
        // the shadow wallpaper manager holds a bitmap for that flag.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK) != null);
        // Ayah index 8 has no tafsir, so the dialog shows the fallback line instead.
        m.ayahDialog(8);
        assertNotNull(find(dialog().getWindow().getDecorView(), "التفسير مش متاح لالآية دي"));
    }
}
