/*
 * Stores the app's prayer-alert settings in one private SharedPreferences file and reads them back
 * with fixed defaults. Each setting has a getter and a setter over its own key, and setters call
 * apply(), so writes are queued asynchronously. The location is resolved by combining the saved
 * city index with any stored GPS fix.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** مواقيت الصلاة + الأذان + طريقة الحساب + الموقع */
public class PPrefs {

    /**
     * Index-aligned with SOUND_KEYS. Both hold ten entries, so a stored sound index selects a
     * label here and a key there.
     */
    public static final String[] SOUNDS = {
            "أذان ١ (قصير)", "أذان ٢", "تنبيه هادئ قصير", "صوت الإشعار الافتراضي",
            "أذان ٣", "أذان ٤", "أذان ٥", "أذان ٦", "أذان ٧ (المسجد النبوي)", "ملف صوت من عندي"};
    /** عينات مدمجة، 3 = صوت الإشعار الافتراضي، 9 = مخصص */
    public static final String[] SOUND_KEYS = {"adhan1","adhan2","soft_alert","","adhan3","adhan4","adhan5","adhan6","adhan7","custom"};
    /**
     * Index of "custom" in SOUND_KEYS. Choosing it plays the file at customFile instead of a
     * built-in key.
     */
    public static final int CUSTOM = 9;
    public static final String[] ASR = {"الجمهور (ظل مثل الشيء)", "الحنفي (ظل مثلين)"};
    public static final String[] PRAYERS = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    // الشروق (index 1) بلا أذان
    static final int[] PRAYER_IDX = {0, 2, 3, 4, 5};

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("ayahwall", Context.MODE_PRIVATE);
    }

    public static boolean on(Context c) { return sp(c).getBoolean("pOn", false); }
    public static void setOn(Context c, boolean v) { sp(c).edit().putBoolean("pOn", v).apply(); }

    public static int method(Context c) { return sp(c).getInt("pMethod", 0); }
    public static void setMethod(Context c, int v) { sp(c).edit().putInt("pMethod", v).apply(); }

    public static int asr(Context c) { return sp(c).getInt("pAsr", 0); }
    public static void setAsr(Context c, int v) { sp(c).edit().putInt("pAsr", v).apply(); }

    // كل وقت قابل للإلغاء
    public static boolean prayerOn(Context c, int idx) {
        // A missing key reads as true, so every prayer stays enabled until switched off. idx is
        // not range-checked.
        return sp(c).getBoolean("pp" + idx, true);
    }
    public static void setPrayerOn(Context c, int idx, boolean v) {
        sp(c).edit().putBoolean("pp" + idx, v).apply();
    }

    // تعديل الدقائق لكل وقت
    public static int adj(Context c, int idx) {
        // Minutes, defaulting to 0. PrayerCalc.times adds them as minutes/60 hours.
        return sp(c).getInt("adj" + idx, 0);
    }
    public static void setAdj(Context c, int idx, int v) {
        sp(c).edit().putInt("adj" + idx, v).apply();
    }

    // الفجر صوت منفصل عن باقي الأوقات
    public static int fajrSound(Context c) { return sp(c).getInt("sFajr", 1); }
    /**
     * Both values index SOUNDS: Fajr defaults to 1 and the other prayers to 0.
     */
    public static void setFajrSound(Context c, int v) { sp(c).edit().putInt("sFajr", v).apply(); }
    public static int otherSound(Context c) { return sp(c).getInt("sOther", 0); }
    public static void setOtherSound(Context c, int v) { sp(c).edit().putInt("sOther", v).apply(); }

    // الصوت المخصص (ملف يختاره المستخدم)
    public static String customName(Context c) { return sp(c).getString("customName", ""); }
    public static void setCustomName(Context c, String v) { sp(c).edit().putString("customName", v).apply(); }
    public static File customFile(Context c) {
        return new File(c.getFilesDir(), "custom_adhan.bin");
    }

    // إعداد أول مرة
    public static boolean onboarded(Context c) { return sp(c).getBoolean("onboarded", false); }
    public static void setOnboarded(Context c, boolean v) { sp(c).edit().putBoolean("onboarded", v).apply(); }

    // الموقع: مدينة محفوظة (أو قيمة سالبة = GPS)
    public static int city(Context c) { return sp(c).getInt("pCity", 0); }
    public static void setCity(Context c, int v) { sp(c).edit().putInt("pCity", v).apply(); }
    /**
     * Doubles are stored as raw long bits because SharedPreferences has no double type, which
     * round-trips them exactly. The literal defaults apply until a fix is saved.
     */
    public static double lat(Context c) { return Double.longBitsToDouble(sp(c).getLong("gLat", Double.doubleToLongBits(30.0444))); }
    public static double lng(Context c) { return Double.longBitsToDouble(sp(c).getLong("gLng", Double.doubleToLongBits(31.2357))); }
    public static long gpsTime(Context c) { return sp(c).getLong("gTime", 0); }
    public static void setGps(Context c, double la, double lo) {
        // One editor writes both coordinates and the timestamp together. The nonzero timestamp is
        // what makes hasGps true.
        sp(c).edit().putLong("gLat", Double.doubleToLongBits(la))
                .putLong("gLng", Double.doubleToLongBits(lo))
                .putLong("gTime", System.currentTimeMillis()).apply();
    }
    public static boolean hasGps(Context c) { return gpsTime(c) > 0; }

    /** إحداثيات الموقع الحالي (مدينة أو GPS) */
    public static double[] location(Context c) {
        int city = city(c);
        // A negative city selects GPS only once a fix exists. Otherwise it falls back to city
        // index 0.
        if (city < 0 && hasGps(c)) return new double[]{lat(c), lng(c)};
        return Cities.LL[city < 0 ? 0 : city];
    }

    public static String locationName(Context c) {
        int city = city(c);
        if (city < 0 && hasGps(c)) return "موقعي";
        return Cities.NAMES[city < 0 ? 0 : city];
    }
}
