package com.branevio.ayahwall;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** The periodic work that Scheduler enqueues: changes the wallpaper once its interval has passed. */
public class WallWorker extends Worker {
    public WallWorker(Context c, WorkerParameters p) { super(c, p); }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        if (!Prefs.auto(c)) return Result.success();
        try {
            Applier.applyIfDue(c);
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }
}
