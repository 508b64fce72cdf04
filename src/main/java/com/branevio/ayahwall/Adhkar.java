package com.branevio.ayahwall;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// الأذكار من ملف assets/adhkar.json؛ كل عنصر فيه "t" (النص) و"n" (العدد).
public class Adhkar {
    /**
     * One entry, as parsed from a single JSON object.
     */
    public static class D {
        public String t; // نص الذكر
        public int n;    // عدد مرات الذكر
    }

    /**
     * Filled on the first call and kept for the life of the process.
     */
    static List<D> cache;

    /**
     * Synchronized so concurrent first calls parse only once. A parse error caches the entries
     * read before it, and parsing is never retried.
     */
    public static synchronized List<D> all(Context c) {
        if (cache == null) {
            List<D> out = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(Ayat.read(c, "adhkar.json"));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    D d = new D();
                    d.t = o.getString("t");
                    d.n = o.getInt("n");
                    out.add(d);
                }
            } catch (Exception ignored) {}
            cache = out;
        }
        return cache;
    }

    /** ذكر قصير عشوائي (نص أقل من 170 حرف)؛ لو مفيش، أول ذكر. */
    public static D shortOne(Context c) {
        List<D> sub = new ArrayList<>();
        // Only texts under 170 characters qualify; each is equally likely to be picked.
        for (D d : all(c)) if (d.t.length() < 170) sub.add(d);
        if (sub.isEmpty()) return all(c).get(0);
        return sub.get((int) (Math.random() * sub.size()));
    }
}
