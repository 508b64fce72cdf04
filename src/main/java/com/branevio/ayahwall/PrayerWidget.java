/*
 * Renders the prayer-times home-screen widget: update computes today's times and the next prayer
 * once, then writes the same five rows, header and location into every widget id. The system calls
 * onUpdate, and PrayerManager.schedule calls updateAll after each rearm, so widgets refresh
 * whenever alarms are rescheduled.
 */
package com.branevio.ayahwall;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** مواقيت الصلاة — today's five prayer times for the chosen location
 *  ('-' when a time can't be computed). The next prayer is highlighted.
 *  Tap opens the prayer tab. */
public class PrayerWidget extends AppWidgetProvider {

    /**
     * Parallel to TIMES and PPrefs.PRAYERS: index i is the same prayer in all three.
     */
    static final int[] IDS = { R.id.p0, R.id.p1, R.id.p2, R.id.p3, R.id.p4 };
    static final int[] TIMES = { R.id.t0, R.id.t1, R.id.t2, R.id.t3, R.id.t4 };

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        update(context, mgr, ids);
    }

    public static void updateAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(
                new ComponentName(context, PrayerWidget.class));
        // Skips the work when no widget is placed.
        if (ids != null && ids.length > 0) update(context, mgr, ids);
    }

    static void update(Context context, AppWidgetManager mgr, int[] ids) {
        long[] today = PrayerManager.dayMillis(context, 0);
        // enabledOnly is false, so a prayer whose alarm is off can still be highlighted; after the
        // day's last prayer this is tomorrow's Fajr, while its row still shows today's time.
        PrayerManager.Next nx = PrayerManager.next(context, false);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(context.getPackageName(),
                    R.layout.widget_prayer);
            for (int i = 0; i < 5; i++) {
                v.setTextViewText(IDS[i], PPrefs.PRAYERS[i]);
                // PRAYER_IDX maps prayer 0..4 to its slot among the six events; dayMillis stores 0
                // where a time can't be computed, hence the dash.
                long at = today[PPrefs.PRAYER_IDX[i]];
                v.setTextViewText(TIMES[i], at > 0 ? PrayerManager.fmt(at) : "-");
                v.setTextColor(IDS[i], (nx != null && nx.prayer == i)
                        ? 0xFFE8D9A8 : 0xFFFFFFFF);
            }
            v.setTextViewText(R.id.p_head, nx != null
                    ? "الصلاة الجاية: " + PPrefs.PRAYERS[nx.prayer] + " "
                    + PrayerManager.fmt(nx.at)
                    : "مواقيت الصلاة");
            v.setTextViewText(R.id.p_loc, PPrefs.locationName(context));
            Intent intent = new Intent(context, MainActivity.class).putExtra("tab", 3);
            v.setOnClickPendingIntent(R.id.p_root,
                    PendingIntent.getActivity(context, 33, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(id, v);
        }
    }
}
