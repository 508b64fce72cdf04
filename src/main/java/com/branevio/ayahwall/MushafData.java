/*
 * Loads the mushaf text through Ayat.whole and the page, quarter and sajda tables from asset files
 * into static arrays, all indexed by a global zero-based ayah index. load must run first, because
 * the page, quarter and surah lookups read the arrays it fills. Those lookups use binary search
 * over ascending start indexes. Tafsir lines and normalized search text are built lazily on first
 * use. The last opened page and the bookmarks are kept in the "mushaf" SharedPreferences.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MushafData {
    /**
     * Assigned last in load, so a non-null value means every table is already filled and later
     * calls return at once.
     */
    public static List<Ayat.A> all;
    public static int[] pageFirst;
    /**
     * Indexed by surah number as carried in each ayah's n field; each slot holds that surah's
     * first global index.
     */
    public static int[] surahFirst = new int[116];

    public static synchronized void load(Context c) {
        if (all != null) return;
        List<Ayat.A> a = Ayat.whole(c);
        pageFirst = ints(c, "pages.txt");
        quarterFirst = ints(c, "quarters.txt");
        sajda = new boolean[a.size()];
        try {
            // The whole loop sits in one try, so one unparsable or out-of-range entry silently
            // stops marking the entries after it.
            for (String s : text(c, "sajda.txt").trim().split(",")) {
                if (s.isEmpty()) continue;
                sajda[Integer.parseInt(s.trim())] = true;
            }
        } catch (Exception ignore) {}
        // Walks backwards, so the last write for each surah is its lowest index. If indexes 0 to 6
        // have n=1, slot 1 ends as 0.
        for (int k = a.size() - 1; k >= 0; k--) surahFirst[a.get(k).n] = k;
        all = a;
    }
    static String text(Context c, String name) throws Exception {
        try (InputStream in = c.getAssets().open(name)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        }
    }
    static int[] ints(Context c, String name) {
        try {
            // Expects one integer per line; any line that fails to parse makes the result an empty
            // array rather than a partial one.
            String[] p = text(c, name).trim().split("\n");
            int[] r = new int[p.length];
            for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
            return r;
        } catch (Exception e) { return new int[0]; }
    }
    public static int pages() { return pageFirst == null ? 604 : pageFirst.length; }
    /**
     * Takes a 1-based page number and returns its exclusive end index: pageFirst[p] is where page
     * p+1 starts, and the last page ends at the list size.
     */
    public static int pageEnd(int p) { return p >= pageFirst.length ? all.size() : pageFirst[p]; }
    public static int pageOf(int idx) {
        int lo = 0, hi = pageFirst.length - 1;
        while (lo < hi) {
            // Rounding mid up lets lo = mid always make progress. It finds the last start that is
            // less than or equal to idx. With {0,7,12} and idx 9, mid=1 gives lo=1, mid=2 gives
            // hi=1, and it returns page 2.
            int mid = (lo + hi + 1) >>> 1;
            if (pageFirst[mid] <= idx) lo = mid; else hi = mid - 1;
        }
        return lo + 1;
    }
    public static int[] quarterFirst;
    public static int quarterOf(int idx) {
        int lo = 0, hi = quarterFirst.length - 1;
        while (lo < hi) { int mid = (lo + hi + 1) >>> 1; if (quarterFirst[mid] <= idx) lo = mid; else hi = mid - 1; }
        return lo + 1;
    }
    // quarter number starting exactly at idx, else 0
    public static int quarterStartingAt(int idx) {
        int q = quarterOf(idx);
        // quarterFirst[q-1] is where quarter q begins, so the match holds only on a quarter's
        // first ayah.
        return quarterFirst[q - 1] == idx ? q : 0;
    }
    static boolean[] sajda;
    public static boolean isSajda(int idx) { return sajda != null && idx >= 0 && idx < sajda.length && sajda[idx]; }
    public static int firstOfJuz(int j) {
        // Linear scan that returns the first index whose juz equals j, or 0 when none matches.
        for (int i = 0; i < all.size(); i++) if (all.get(i).juz == j) return i;
        return 0;
    }
    public static int indexOf(int surah, int ayah) {
        // last is the index just before the next surah's start; surah 114 runs to the end of the
        // list.
        int first = surahFirst[surah], last = (surah < 114 ? surahFirst[surah + 1] : all.size()) - 1;
        // An out-of-range ayah is clamped to the first or last ayah of its surah.
        return Math.max(first, Math.min(last, first + ayah - 1));
    }
    public static String ar(int n) {
        StringBuilder s = new StringBuilder();
        // Shifts each ASCII digit by the same offset into the Arabic-Indic digit block, so 25
        // becomes ٢٥.
        for (char ch : String.valueOf(n).toCharArray()) s.append((char)(ch - '0' + 0x660));
        return s.toString();
    }
    // بداية/ربع/نصف/ثلاثة أرباع الحزب
    public static String quarterLabel(int q) {
        // For q=6, hizb is 2 and r is 1, giving "ربع الحزب ٢".
        int hizb = (q - 1) / 4 + 1;
        int r = (q - 1) % 4;
        String[] parts = {"بداية الحزب ", "ربع الحزب ", "نصف الحزب ", "ثلاثة أرباع الحزب "};
        return parts[r] + ar(hizb);
    }

    // ===== تفسير كل آية =====
    static String[] tafsir;
    public static synchronized String tafsir(Context c, int idx) {
        if (tafsir == null) {
            // Line i of the asset is the tafsir of global ayah i; a missing asset caches an empty
            // array, and every index then yields "".
            try { tafsir = text(c, "tafsir.txt").split("\n"); }
            catch (Exception e) { tafsir = new String[0]; }
        }
        return idx < tafsir.length ? tafsir[idx].trim() : "";
    }

    // حذف التشكيل وتوحيد الألف/الياء/التاء
    public static String normalize(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 0x64B && ch <= 0x65F) continue;
            if (ch == 0x670) continue;
            if (ch >= 0x6D6 && ch <= 0x6ED) continue;
            if (ch == 0x640) continue;
            if (ch == 'أ' || ch == 'إ' || ch == 'آ' || ch == '\u0671') ch = 'ا';
            else if (ch == 'ى') ch = 'ي';
            else if (ch == 'ة') ch = 'ه';
            b.append(ch);
        }
        return b.toString();
    }
    /**
     * Cached array parallel to all; it needs load to have run and is built once under the class
     * lock.
     */
    public static synchronized String[] norm() {
        if (norm == null) {
            norm = new String[all.size()];
            for (int i = 0; i < norm.length; i++) norm[i] = normalize(all.get(i).t);
        }
        return norm;
    }
    static String[] norm;

    // ===== آخر صفحة مفتوحة =====
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("mushaf", Context.MODE_PRIVATE); }
    public static int lastPage(Context c) { return sp(c).getInt("page", 0); }
    public static void setLastPage(Context c, int p) { sp(c).edit().putInt("page", p).apply(); }

    // ===== العلامات المرجعية =====
    public static List<Integer> bookmarks(Context c) {
        List<Integer> r = new ArrayList<>();
        // Stored as comma-separated indexes with a trailing comma; the empty pieces this leaves
        // are skipped and bad pieces are dropped.
        for (String s : sp(c).getString("bm", "").split(",")) {
            if (s.isEmpty()) continue;
            try { r.add(Integer.parseInt(s)); } catch (Exception ignore) {}
        }
        return r;
    }
    static void saveBm(Context c, List<Integer> r) {
        StringBuilder b = new StringBuilder();
        for (int v : r) b.append(v).append(',');
        sp(c).edit().putString("bm", b.toString()).apply();
    }
    public static boolean toggleBookmark(Context c, int idx) {
        List<Integer> r = bookmarks(c);
        // Integer.valueOf forces remove(Object), which removes by value; a plain int would remove
        // by list position.
        boolean had = r.remove(Integer.valueOf(idx));
        // New bookmarks go to the front, so the list reads newest first.
        if (!had) r.add(0, idx);
        saveBm(c, r);
        return !had;
    }
    public static void removeBookmark(Context c, int idx) {
        List<Integer> r = bookmarks(c);
        r.remove(Integer.valueOf(idx));
        saveBm(c, r);
    }
}
