/*
 * Handles the scheduled broadcast: when auto mode is on, it runs the due check for a wallpaper
 * change on a background thread.
 */
package com.branevio.ayahwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context ctx, Intent intent) {
        if (!Prefs.auto(ctx)) return;
        // goAsync keeps the broadcast alive until pr.finish(), which still runs when applyIfDue
        // throws an Exception.
        final PendingResult pr = goAsync();
        new Thread(()->{ try{Applier.applyIfDue(ctx);}catch(Exception ignore){} pr.finish(); }).start();
    }
}
