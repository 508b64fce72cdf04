package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * تسجيل الأعطال: كل استثناء غير ملتقط يُحفظ مع التاريخ ونسخة أندرويد
 * ليمكن عرضه لاحقاً.
 */
public class Crash {
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("crash", Context.MODE_PRIVATE);
    }

    /** آخر عطل مسجّل (فارغ إن لم يُسجل شيء). */
    public static String last(Context c) { return sp(c).getString("last", ""); }

    public static void clear(Context c) { sp(c).edit().remove("last").apply(); }

    /** يحفظ الاستثناء مع التاريخ ونسخة أندرويد. */
    public static void save(Context ctx, Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            // Locale.US keeps the date digits ASCII whatever the device language.
            sw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())
                    + "   android " + Build.VERSION.RELEASE + "\n");
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            String s = sw.toString();
            // The text is cut to 8000 characters to bound the size of the preferences entry.
            if (s.length() > 8000) s = s.substring(0, 8000);
            sp(ctx).edit().putString("last", s).commit();
        } catch (Throwable ignored) { }
    }

    /** يثبّت معالّج الأعطال العام (يحفظ ثم يُمرّر للمعالّج الأصلي). */
    public static void install(Context ctx) {
        try {
            // The previous handler is captured before replacing it. Calling install() twice chains
            // the handlers, so each crash is saved twice.
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                save(ctx, e);
                // Handing over to the previous handler keeps the platform's normal crash handling.
                if (prev != null) prev.uncaughtException(t, e);
            });
        } catch (Throwable ignored) { }
    }
}
