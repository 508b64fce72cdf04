package com.branevio.ayahwall;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWallpaperManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab 0: what is chosen there is what Applier uses for the next wallpaper. */
public class WallpaperTest extends AppTest {

    ShadowWallpaperManager wall() { return shadowOf(WallpaperManager.getInstance(app)); }

    @Test public void themeFontAndTargetReachTheWallpaper() throws Exception {
        MainActivity a = open(0);
        tap(a, "بحر");
        assertSame(Themes.ALL[5], Applier.theme(app));
        tap(a, "حسب الوقت");
        assertSame(Themes.ALL[Themes.byHour()], Applier.theme(app));
        tap(a, "كوفي");
        assertEquals(3, Prefs.font(app));
        tap(a, "الرئيسية");
        tap(a, "غيّر الخلفية دلوقتي");
        waitFor(() -> wall().getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertNull(wall().getBitmap(WallpaperManager.FLAG_LOCK));
        tap(a, "الاتنين");
        Applier.apply(app);
        assertNotNull(wall().getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void ownPhotoBecomesTheTheme() throws Exception {
        MainActivity a = open(0);
        tap(a, "اختار صورة");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap red = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(Renderer.photoFile(app).exists());
        assertSame(Themes.PHOTO_THEME, Applier.theme(app));
        // the photo's red under the darkening scrim, not the flat fill of a failed decode
        int px = Applier.build(app, null).getPixel(2, 2);
        assertTrue(Integer.toHexString(px), Color.red(px) > 120 && Color.green(px) < 30);
        // choosing a theme again leaves the photo
        tap(a, "بحر");
        assertSame(Themes.ALL[5], Applier.theme(app));
    }

    @Test public void eachSourceGivesItsContent() {
        MainActivity a = open(0);
        tap(a, "نصي");
        EditText et = edit(a.getWindow().getDecorView());
        et.setText("  ");
        // a blank own text falls back to the ayat
        assertNotNull(Applier.content(app).ayah);
        et.setText("ربنا آتنا في الدنيا حسنة");
        assertEquals("ربنا آتنا في الدنيا حسنة", Applier.content(app).text);
        tap(a, "البسملة");
        assertEquals(Remembrance.BASMALA, Applier.content(app).text);
        tap(a, "مفضلتي");
        Ayat.A fav = Ayat.all(app).get(3);
        Glyph star = starOf(a, fav);
        star.performClick();
        assertTrue(Prefs.isFav(app, fav.key()));
        for (int i = 0; i < 5; i++) assertEquals(fav.key(), Applier.content(app).ayah.key());
        tap(a, "آيات");
        tap(a, "صبر");
        for (int i = 0; i < 5; i++) assertTrue(Applier.content(app).ayah.cats.contains("صبر"));
    }

    @Test public void poolBySurahAndByJuz() {
        MainActivity a = open(0);
        tap(a, "سورة");
        find(a.getWindow().getDecorView(), "▾", false).performClick();   // the chosen surah opens the list
        item(35);
        for (int i = 0; i < 5; i++) assertEquals(36, Applier.content(app).ayah.n);
        // surah 36 is no juz: the juz mode starts at the first
        tap(a, "جزء");
        assertTrue(shows(a, "الجزء ١  ▾"));
        for (int i = 0; i < 5; i++) assertEquals(1, Applier.content(app).ayah.juz);
        find(a.getWindow().getDecorView(), "▾", false).performClick();
        item(29);
        for (int i = 0; i < 5; i++) assertEquals(30, Applier.content(app).ayah.juz);
    }

    @Test public void automaticChangeRunsTheWorkerAndTheAlarm() throws Exception {
        Start.host();
        MainActivity a = open(0);
        tap(a, "غيّرها لوحدها كل فترة");
        assertTrue(Prefs.auto(app));
        List<WorkInfo> w = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Scheduler.WORK).get();
        assertEquals(1, w.size());
        assertNotNull(alarmFor(AlarmReceiver.class));
        // the periodic work's first run changes the wallpaper, since none was set before
        waitFor(() -> Prefs.last(app) > 0);
        assertNotNull(wall().getBitmap(WallpaperManager.FLAG_LOCK));
        // the alarm inside the interval leaves it
        long last = Prefs.last(app);
        new AlarmReceiver().onReceive(app, new Intent());
        Thread.sleep(500);
        assertEquals(last, Prefs.last(app));
    }

    @Test public void lockChangesTheWallpaperOutsideTheGap() throws Exception {
        MainActivity a = open(0);
        tap(a, "غيّرها مع القفل أو الفتح");
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(UnlockService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        waitFor(() -> Prefs.last(app) > 0);
        long last = Prefs.last(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Thread.sleep(1000);
        assertEquals(last, Prefs.last(app));
        // on unlock instead, once the gap has passed
        tap(a, "عند الفتح");
        Prefs.setLast(app, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Thread.sleep(500);
        assertEquals(0, Prefs.last(app));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        waitFor(() -> Prefs.last(app) > 0);
    }

    static Glyph starOf(Activity a, Ayat.A y) {
        android.view.ViewGroup row = (android.view.ViewGroup) find(a.getWindow().getDecorView(), y.t).getParent();
        return (Glyph) row.getChildAt(1);
    }
}
