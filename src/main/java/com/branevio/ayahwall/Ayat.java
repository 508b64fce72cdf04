/*
 * Loads verse lists from two bundled assets into static caches built once per process. all parses
 * a JSON catalog with optional meanings and category tags, and whole parses 114 surah-name lines
 * followed by surah|ayah|juz|text lines. pool, find and ofDay then pick from these lists by Prefs
 * settings, by a surah:verse key, or by the local day.
 */
package com.branevio.ayahwall;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ayat {

    public static class A {
        /**
         * Keys take the form surah:verse, e.g. surah 2 verse 255 gives "2:255"; find matches
         * against this form.
         */
        public String key() { return n + ":" + a; }
        public String ref() { return "سورة " + s + " • آية " + a; }
        public String s, t, m;                // اسم السورة، النص، المعنى
        public List<String> cats = new ArrayList<>();
        public int n, a;                      // رقم السورة، رقم الآية
        public int juz;                       // الجزء (للمصحف الكامل)
    }

    static List<A> cache;
    static List<A> whole;
    static String[] surahNames;
    public static final String[] CATS = {"سكينة", "رزق", "صبر", "توكل", "استغفار", "شكر",
            "دعاء", "فرج", "نور وهداية", "رحمة"};

    static String read(Context c, String name) throws Exception {
        InputStream in = c.getAssets().open(name);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    /** تحميل قائمة الآيات من الأصول مرة واحدة (مع دعم تفسير المعاني). */
    public static synchronized List<A> all(Context c) {
        if (cache != null) return cache;
        List<A> l = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(read(c, "ayat.json"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                A a = new A();
                a.s = o.getString("s");
                a.t = o.getString("t");
                a.m = o.optString("m", "");
                a.n = o.getInt("n");
                a.a = o.getInt("a");
                JSONArray cs = o.optJSONArray("c");
                if (cs != null) for (int k = 0; k < cs.length(); k++) a.cats.add(cs.getString(k));
                l.add(a);
            }
        } catch (Exception ignored) { }
        cache = l;
        return cache;
    }

    public static List<A> byCategory(Context c, String cat) {
        if (cat == null || cat.isEmpty()) return all(c);
        List<A> r = new ArrayList<>();
        for (A a : all(c)) if (a.cats.contains(cat)) r.add(a);
        // A category with no matching verse falls back to the full catalog instead of an empty
        // list.
        return r.isEmpty() ? all(c) : r;
    }

    // ===== المصحف الكامل (quran.txt: أسماء السور ثم سورة|آية|جزء|نص) =====

    /** تحميل المصحف الكامل من الأصول مرة واحدة. */
    public static synchronized List<A> whole(Context c) {
        if (whole != null) return whole;
        List<A> l = new ArrayList<>(6300);
        try {
            String[] a = read(c, "quran.txt").split("\n");
            surahNames = new String[114];
            // Names are indexed by surah number minus one, which the lookup of y.s below relies
            // on.
            for (int i = 0; i < 114; i++) surahNames[i] = a[i].trim();
            for (int i = 114; i < a.length; i++) {
                if (a[i].isEmpty()) continue;
                // The limit of 4 keeps any further '|' inside the verse text in p[3].
                String[] p = a[i].split("\\|", 4);
                A y = new A();
                y.n = Integer.parseInt(p[0]);
                y.a = Integer.parseInt(p[1]);
                y.juz = Integer.parseInt(p[2]);
                y.t = p[3].trim();
                y.s = surahNames[y.n - 1];
                y.m = "";
                l.add(y);
            }
        } catch (Exception e) { }
        whole = l;
        return whole;
    }

    public static String[] surahNames(Context c) { whole(c); return surahNames; }

    /** المجموعة النشطة حسب إعداد الفلترة (كتالوج قصير أو المصحف الكامل). */
    public static List<A> pool(Context c) {
        int mode = Prefs.poolMode(c);
        // Mode 0 uses the category catalog, 1 the whole text, 2 the surah numbered by poolValue,
        // and any other value the juz with that number; e.g. mode 2 with value 36 keeps verses
        // whose n is 36.
        if (mode == 0) return byCategory(c, Prefs.category(c));
        List<A> w = whole(c);
        if (w.isEmpty()) return byCategory(c, Prefs.category(c));
        if (mode == 1) return w;
        List<A> r = new ArrayList<>();
        int v = Prefs.poolValue(c);
        for (A a : w) if (mode == 2 ? a.n == v : a.juz == v) r.add(a);
        return r.isEmpty() ? w : r;
    }

    /** البحث عن آية بمفتاحها في الكتالوج ثم في المصحف الكامل. */
    public static A find(Context c, String key) {
        // The catalog is searched first, so its entry, which may carry a meaning and categories,
        // wins over the same key in the whole text.
        for (A a : all(c)) if (a.key().equals(key)) return a;
        for (A a : whole(c)) if (a.key().equals(key)) return a;
        return null;
    }

    /** اختيار آية اليوم بشكل حتمي (تتغير يوميّاً لكنها ثابتة خلال اليوم). */
    public static A ofDay(Context c) {
        List<A> l = all(c);
        Calendar cal = Calendar.getInstance();
        // Adding the zone offset to UTC millis before dividing by a day's millis makes the index
        // change at local midnight; e.g. day 20000 with 300 verses picks index 200.
        long day = (cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 86400000L;
        return l.get((int) (day % l.size()));
    }
}
