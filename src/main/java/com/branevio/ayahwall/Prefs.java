/*
 * Gathers the app's settings behind static getters and setters that all read and write one private
 * SharedPreferences file named "ayahwall", each under its own key with a default that holds until
 * the first write. Many choices are stored as int positions, and the public arrays come in
 * side-by-side pairs of equal length (labels beside numbers) so that one position gives both the
 * text and the value. Setters use apply(), so the next getter sees the new value at once while the
 * disk write finishes in the background.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Prefs {
    public static final String[] TARGETS = {"الرئيسية", "القفل", "الاتنين"};
    /**
     * MINUTES and INTERVALS both have four entries and line up position by position, each label
     * beside the number at the same place.
     */
    public static final int[] MINUTES = {15, 60, 360, 1440};
    public static final String[] INTERVALS = {"15 دقيقة", "ساعة", "6 ساعات", "يوم"};
    public static final String[] SOURCES = {"آيات", "مفضلتي", "نصي", "البسملة"};
    public static final String[] UNLOCK_EVENTS = {"عند القفل", "عند الفتح"};
    /**
     * GAP_SECONDS and GAPS pair the same way, four entries each.
     */
    public static final int[] GAP_SECONDS = {10, 60, 300, 1800};
    public static final String[] GAPS = {"10 ثواني", "دقيقة", "5 دقايق", "30 دقيقة"};

    /**
     * Every accessor opens the same "ayahwall" file in MODE_PRIVATE; QiblaView opens this file too
     * for its own key.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("ayahwall", Context.MODE_PRIVATE);
    }

    /**
     * The default is the last index of Themes.ALL, so it follows that array's length rather than a
     * fixed number.
     */
    public static int theme(Context c) { return sp(c).getInt("theme", Themes.ALL.length - 1); }
    public static void setTheme(Context c, int v) { sp(c).edit().putInt("theme", v).apply(); }

    /**
     * Default 1 is the middle of the three TARGETS entries.
     */
    public static int target(Context c) { return sp(c).getInt("target", 1); }
    public static void setTarget(Context c, int v) { sp(c).edit().putInt("target", v).apply(); }

    /**
     * Default 3 is the last position of MINUTES and INTERVALS, where MINUTES holds 1440.
     */
    public static int interval(Context c) { return sp(c).getInt("interval", 3); }
    public static void setInterval(Context c, int v) { sp(c).edit().putInt("interval", v).apply(); }

    public static boolean auto(Context c) { return sp(c).getBoolean("auto", false); }
    public static void setAuto(Context c, boolean v) { sp(c).edit().putBoolean("auto", v).apply(); }

    /**
     * Holds 0 until setLast first writes it.
     */
    public static long last(Context c) { return sp(c).getLong("last", 0); }

    public static int opens(Context c) { return sp(c).getInt("opens", 0); }
    /**
     * Reads the count and writes count plus one as two separate steps; from the default 0 the
     * first call stores 1.
     */
    public static void bumpOpens(Context c) { sp(c).edit().putInt("opens", opens(c) + 1).apply(); }

    public static boolean supportSeen(Context c) { return sp(c).getBoolean("supportSeen", false); }

    public static String updateIgnored(Context c) { return sp(c).getString("updIgnored", ""); }
    /**
     * A null is saved as the empty string, which is also the default, so updateIgnored never
     * returns null.
     */
    public static void setUpdateIgnored(Context c, String v) { sp(c).edit().putString("updIgnored", v == null ? "" : v).apply(); }
    public static void setSupportSeen(Context c, boolean v) { sp(c).edit().putBoolean("supportSeen", v).apply(); }
    public static void setLast(Context c, long v) { sp(c).edit().putLong("last", v).apply(); }

    /* where ayat come from */
    public static int source(Context c) { return sp(c).getInt("source", 0); }
    public static void setSource(Context c, int v) { sp(c).edit().putInt("source", v).apply(); }
    public static String category(Context c) { return sp(c).getString("category", ""); }
    public static void setCategory(Context c, String v) { sp(c).edit().putString("category", v).apply(); }
    public static String customText(Context c) { return sp(c).getString("custom", ""); }
    public static void setCustomText(Context c, String v) { sp(c).edit().putString("custom", v).apply(); }

    /* which passage the ayat are drawn from (selected, whole mushaf, surah, juz) */
    public static final String[] POOLS = {"آيات مختارة", "المصحف كله", "سورة", "جزء"};
    public static int poolMode(Context c) { return sp(c).getInt("poolMode", 0); }
    public static void setPoolMode(Context c, int v) { sp(c).edit().putInt("poolMode", v).apply(); }
    public static int poolValue(Context c) { return sp(c).getInt("poolValue", 1); }
    public static void setPoolValue(Context c, int v) { sp(c).edit().putInt("poolValue", v).apply(); }

    /* ayat reminders */
    public static boolean rOn(Context c) { return sp(c).getBoolean("rOn", false); }
    public static void setROn(Context c, boolean v) { sp(c).edit().putBoolean("rOn", v).apply(); }
    /**
     * Default 31 is binary 11111, the low five bits all set.
     */
    public static int rTypes(Context c) { return sp(c).getInt("rTypes", 31); }
    public static void setRTypes(Context c, int v) { sp(c).edit().putInt("rTypes", v).apply(); }
    /**
     * The stored key is "rGap8", not the method name; getter and setter must keep the same string
     * or saved values stop being found.
     */
    public static int rGap(Context c) { return sp(c).getInt("rGap8", 0); }
    public static void setRGap(Context c, int v) { sp(c).edit().putInt("rGap8", v).apply(); }
    public static int rSecs(Context c) { return sp(c).getInt("rSecs", 1); }
    public static void setRSecs(Context c, int v) { sp(c).edit().putInt("rSecs", v).apply(); }
    public static long rLast(Context c) { return sp(c).getLong("rLast", 0); }
    public static void setRLast(Context c, long v) { sp(c).edit().putLong("rLast", v).apply(); }
    public static int rRepeat(Context c) { return sp(c).getInt("rRepeat", 0); }
    public static void setRRepeat(Context c, int v) { sp(c).edit().putInt("rRepeat", v).apply(); }
    public static int rVoice(Context c) { return sp(c).getInt("rVoice8", 2); }
    public static void setRVoice(Context c, int v) { sp(c).edit().putInt("rVoice8", v).apply(); }
    /**
     * Default -1 until setRVar is called, distinct from any non-negative stored value.
     */
    public static int rVar(Context c) { return sp(c).getInt("rVar", -1); }
    public static void setRVar(Context c, int v) { sp(c).edit().putInt("rVar", v).apply(); }
    /**
     * Each label array lines up with the int array beneath it: R_GAPS with R_GAP_MIN (4 entries),
     * R_SECS_L with R_SECS (3), R_REPS with R_REP_MIN (5); the defaults of rGap, rSecs and rRepeat
     * (0, 1, 0) are valid positions there, picking 0, 6 and 0.
     */
    public static final String[] R_GAPS    = {"كل مرة", "كل ٥ دقايق", "كل ١٥ دقيقة", "كل ساعة"};
    public static final int[]    R_GAP_MIN = {0, 5, 15, 60};
    public static final String[] R_SECS_L  = {"٤ ثواني", "٦ ثواني", "١٠ ثواني"};
    public static final int[]    R_SECS    = {4, 6, 10};
    public static final String[] R_REPS    = {"مرة واحدة بس", "كل ١٠ دقايق", "كل ٢٠ دقيقة", "كل ٣٠ دقيقة", "كل ساعة"};
    public static final int[]    R_REP_MIN = {0, 10, 20, 30, 60};
    /**
     * Three entries; the rVoice default 2 is the last position.
     */
    public static final String[] R_VOICES  = {"مقفول", "البسملة", "الصلاة على النبي ﷺ"};
    public static boolean rLoud(Context c) { return sp(c).getBoolean("rLoud", false); }
    public static void setRLoud(Context c, boolean v) { sp(c).edit().putBoolean("rLoud", v).apply(); }
    public static boolean rSpeak(Context c) { return sp(c).getBoolean("rSpeak", true); }
    public static void setRSpeak(Context c, boolean v) { sp(c).edit().putBoolean("rSpeak", v).apply(); }

    /**
     * True when any of the unlock, reminder or shade flags is on; all three default to false, so a
     * fresh install gives false.
     */
    public static boolean needService(Context c) {
        return unlockOn(c) || rOn(c) || shadeOn(c);
    }

    public static boolean shadeOn(Context c) { return sp(c).getBoolean("shadeOn", false); }
    public static void setShadeOn(Context c, boolean v) { sp(c).edit().putBoolean("shadeOn", v).apply(); }
    public static int font(Context c) { return sp(c).getInt("font", 0); }
    public static void setFont(Context c, int v) { sp(c).edit().putInt("font", v).apply(); }
    public static boolean photoOn(Context c) { return sp(c).getBoolean("photoOn", false); }
    public static void setPhotoOn(Context c, boolean v) { sp(c).edit().putBoolean("photoOn", v).apply(); }

    /**
     * Returns a new copy so the set handed back by getStringSet is never changed in place, which
     * SharedPreferences does not allow; a missing key gives an empty set.
     */
    public static Set<String> favorites(Context c) { return new HashSet<>(sp(c).getStringSet("favs", new HashSet<>())); }
    public static boolean isFav(Context c, String k) { return favorites(c).contains(k); }
    public static void toggleFav(Context c, String k) {
        // remove returns false when the key was absent, and then it is added, so one call flips
        // membership; calling twice with the same key restores the original set.
        Set<String> f = favorites(c); if (!f.remove(k)) f.add(k);
        // Saving the edited copy rather than the set from getStringSet is what makes the change
        // persist.
        sp(c).edit().putStringSet("favs", f).apply();
    }
    public static boolean morningOn(Context c) { return sp(c).getBoolean("mOn", false); }
    public static void setMorningOn(Context c, boolean v) { sp(c).edit().putBoolean("mOn", v).apply(); }
    public static int morningTime(Context c) { return sp(c).getInt("mTime", 390); }
    public static void setMorningTime(Context c, int v) { sp(c).edit().putInt("mTime", v).apply(); }
    public static boolean eveningOn(Context c) { return sp(c).getBoolean("eOn", false); }
    public static void setEveningOn(Context c, boolean v) { sp(c).edit().putBoolean("eOn", v).apply(); }
    public static int eveningTime(Context c) { return sp(c).getInt("eTime", 1050); }
    public static void setEveningTime(Context c, int v) { sp(c).edit().putInt("eTime", v).apply(); }

    public static boolean unlockOn(Context c) { return sp(c).getBoolean("uOn", false); }
    public static void setUnlockOn(Context c, boolean v) { sp(c).edit().putBoolean("uOn", v).apply(); }
    public static int unlockEvent(Context c) { return sp(c).getInt("uEvent", 0); }
    public static void setUnlockEvent(Context c, int v) { sp(c).edit().putInt("uEvent", v).apply(); }
    /**
     * Default 1 is the second position of GAP_SECONDS and GAPS, where GAP_SECONDS holds 60.
     */
    public static int unlockGap(Context c) { return sp(c).getInt("uGap", 1); }
    public static void setUnlockGap(Context c, int v) { sp(c).edit().putInt("uGap", v).apply(); }
}
