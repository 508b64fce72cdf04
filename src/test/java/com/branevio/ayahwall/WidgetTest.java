package com.branevio.ayahwall;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five widgets as a launcher places them, and the Nur widget's configuration. */
public class WidgetTest extends AppTest {

    ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }

    /** Places a widget as a launcher does: with its provider's info, which the Nur widgets size themselves by. */
    int place(Class<? extends NurWidget> cls, int layout) {
        int id = widgets().createWidget(cls, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, cls);
        // Robolectric's createWidget leaves the info unset
        ReflectionHelpers.setField(((Map<?, ?>) ReflectionHelpers.getField(widgets(), "widgetInfos")).get(id), "info", info);
        widgets().getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        return id;
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** The tab that a tap on the view opens. */
    int tabOf(View v) {
        v.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i.getIntExtra("tab", -1);
    }

    @Test public void ayahWidgetShowsTheAyahOfTheDay() {
        int id = widgets().createWidget(AyahWidget.class, R.layout.widget_ayah);
        View v = widgets().getViewFor(id);
        Ayat.A a = Ayat.ofDay(app);
        assertEquals(a.t, text(v, R.id.w_text));
        assertEquals(a.ref(), text(v, R.id.w_ref));
        assertEquals(1, tabOf(v.findViewById(R.id.w_root)));
    }

    @Test public void prayerWidgetShowsTheTimesAndTheNextPrayer() {
        PPrefs.setCity(app, 23);
        int id = widgets().createWidget(PrayerWidget.class, R.layout.widget_prayer);
        View v = widgets().getViewFor(id);
        long[] t = PrayerManager.dayMillis(app, 0);
        PrayerManager.Next nx = PrayerManager.next(app, false);
        for (int i = 0; i < 5; i++) {
            assertEquals(PPrefs.PRAYERS[i], text(v, PrayerWidget.IDS[i]));
            assertEquals(PrayerManager.fmt(t[PPrefs.PRAYER_IDX[i]]), text(v, PrayerWidget.TIMES[i]));
            assertEquals(i == nx.prayer ? 0xFFE8D9A8 : 0xFFFFFFFF, ((TextView) v.findViewById(PrayerWidget.IDS[i])).getCurrentTextColor());
        }
        assertEquals("الصلاة الجاية: " + PPrefs.PRAYERS[nx.prayer] + " " + PrayerManager.fmt(nx.at), text(v, R.id.p_head));
        assertEquals("مكة المكرمة", text(v, R.id.p_loc));
        assertEquals(3, tabOf(v.findViewById(R.id.p_root)));
    }

    @Test public void nurSizesShowTheirContentInTheChosenTheme() {
        int small = place(NurSmall.class, R.layout.widget_small);
        int medium = place(NurMedium.class, R.layout.widget_medium);
        int large = place(NurLarge.class, R.layout.widget_large);
        NurWidget.save(app, large, 3, 3);   // night theme, basmala
        NurWidget.updateOne(app, AppWidgetManager.getInstance(app), large);
        View l = widgets().getViewFor(large);
        assertEquals(Remembrance.BASMALA, text(l, R.id.w_text));
        assertEquals(NurWidget.TXT[3], ((TextView) l.findViewById(R.id.w_text)).getCurrentTextColor());
        assertEquals(R.drawable.wbg_night, shadowOf(l.findViewById(R.id.w_root).getBackground()).getCreatedFromResId());
        PrayerManager.Next nx = PrayerManager.next(app, false);
        for (View v : new View[]{widgets().getViewFor(medium), l})
            assertEquals("الصلاة الجاية: " + PPrefs.PRAYERS[nx.prayer], text(v, R.id.n_name));
        for (int i = 0; i < 5; i++) assertEquals(PPrefs.PRAYERS[i], text(l, PrayerWidget.IDS[i]));
        assertTrue(text(widgets().getViewFor(small), R.id.w_text).length() > 0);
        assertEquals(1, tabOf(widgets().getViewFor(small).findViewById(R.id.w_title)));
        assertEquals(3, tabOf(l.findViewById(R.id.w_title)));
    }

    @Test public void tapTickAndDeleteRefreshOrClearTheContent() {
        int id = place(NurSmall.class, R.layout.widget_small);
        NurWidget.save(app, id, 0, 1);   // ayat only
        NurWidget.updateOne(app, AppWidgetManager.getInstance(app), id);
        String before = text(widgets().getViewFor(id), R.id.w_text);
        boolean changed = false;
        for (int k = 0; k < 10 && !changed; k++) {
            widgets().getViewFor(id).findViewById(R.id.w_text).performClick();
            idle();
            String now = text(widgets().getViewFor(id), R.id.w_text);
            assertNotNull(Ayat.all(app).stream().filter(a -> a.t.equals(now)).findFirst().orElse(null));
            changed = !now.equals(before);
        }
        assertTrue(changed);
        // the periodic tick is armed for placed widgets and gives new content
        assertNotNull(alarmFor(NurSmall.class));
        NurWidget.sp(app).edit().putString("w" + id + "x", "قديم").commit();
        app.sendBroadcast(new Intent(app, NurSmall.class).setAction(NurWidget.ACT_TICK));
        idle();
        assertFalse(text(widgets().getViewFor(id), R.id.w_text).equals("قديم"));
        widgets().getAppWidgetProviderFor(id).onDeleted(app, new int[]{id});
        assertFalse(NurWidget.sp(app).contains("w" + id + "x"));
        assertFalse(NurWidget.sp(app).contains("w" + id + "t"));
    }

    @Test public void configurationSavesThemeTypeAndInterval() {
        int id = place(NurMedium.class, R.layout.widget_medium);
        ActivityController<NurConfig> c = Robolectric.buildActivity(NurConfig.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        NurConfig cfg = c.get();
        cfg.themes.check(3);   // sand
        cfg.types.check(5);    // salawat
        cfg.intervals.check(3);
        tap(cfg, "تمام");
        assertEquals(NurConfig.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals(id, shadowOf(cfg).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(2, NurWidget.theme(app, id));
        assertEquals(4, NurWidget.type(app, id));
        assertEquals(2, NurWidget.interval(app));
        View v = widgets().getViewFor(id);
        assertEquals("سكينة  •  " + Remembrance.TYPES[0], text(v, R.id.w_title));
        assertEquals(NurWidget.TXT[2], ((TextView) v.findViewById(R.id.w_text)).getCurrentTextColor());
        assertTrue(cfg.isFinishing());
    }
}
