/*
 * Fills every placed widget with the same ayah of the day, its text and reference, and makes a tap
 * open MainActivity with the tab extra set to 1.
 */
package com.branevio.ayahwall;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class AyahWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Ayat.A a = Ayat.ofDay(ctx);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_ayah);
            v.setTextViewText(R.id.w_text, a.t);
            v.setTextViewText(R.id.w_ref, a.ref());
            Intent open = new Intent(ctx, MainActivity.class).putExtra("tab", 1);
            // The same request code and intent give all widget instances one shared PendingIntent,
            // whose extras FLAG_UPDATE_CURRENT replaces on each update.
            v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 6, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(id, v);
        }
    }
}
