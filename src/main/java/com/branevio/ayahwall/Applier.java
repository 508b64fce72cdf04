package com.branevio.ayahwall;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Picks content per source, splits long ayāt into parts, checks interval,
 * applies to the wallpaper (Home / Lock / Both).
 */
public class Applier {

    static final int MAX_CHARS = 230;
    static final Random RND = new Random();

    /** Chooses the next (ayah, part) for the configured source. */
    public static Renderer.Content content(Context ctx) {
        int src = Prefs.source(ctx);
        // Blank custom text falls through to the full ayah pool.
        if (src == 2) { // custom text
            String t = Prefs.customText(ctx).trim();
            if (!t.isEmpty()) return new Renderer.Content(t, "", null);
        }
        if (src == 3) { // basmala
            return new Renderer.Content("\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650", "", null);
        }
        List<Ayat.A> pool;
        if (src == 1) { // favorites
            pool = new ArrayList<>();
            for (String k : Prefs.favorites(ctx)) { Ayat.A a = Ayat.find(ctx, k); if (a != null) pool.add(a); }
            // If no favorite key resolves, the full pool is used.
            if (pool.isEmpty()) pool = Ayat.pool(ctx);
        } else pool = Ayat.pool(ctx);
        return of(pool.get(RND.nextInt(pool.size())));
    }

    /** Splits a long ayah into parts of about equal length, breaking at waqf marks or spaces. */
    public static List<String> parts(String text) {
        List<String> out = new ArrayList<>();
        String t = text.trim();
        if (t.length() <= MAX_CHARS) { out.add(t); return out; }
        // For 500 chars: n = ceil(500/230) = 3 and target = 166, so cuts aim near 166 and 332.
        int n = (int) Math.ceil(t.length() / (double) MAX_CHARS);
        int target = t.length() / n;
        int start = 0;
        for (int i = 0; i < n - 1; i++) {
            int ideal = start + target, best = -1, bestDist = Integer.MAX_VALUE;
            // prefer breaking after a waqf mark (U+06D6..U+06DC), else at a space, nearest to the ideal cut.
            for (int j = start + target / 2; j < Math.min(t.length() - 20, start + MAX_CHARS); j++) {
                char c = t.charAt(j);
                boolean waqf = (c >= 0x06D6 && c <= 0x06DC), space = (c == ' ');
                if (waqf || space) {
                    // A space costs 25 extra, so a waqf mark wins unless a space is more than 25
                    // chars closer to the ideal cut.
                    int d = Math.abs(j - ideal) + (waqf ? 0 : 25);
                    if (d < bestDist) { bestDist = d; best = j; }
                }
            }
            // With no break point, the rest becomes one part, which may exceed MAX_CHARS.
            if (best < 0) break;
            // A waqf mark stays with the part before it. A space is left to the next part and
            // trimmed.
            int cut = (t.charAt(best) == ' ') ? best : best + 1;
            out.add(t.substring(start, cut).trim());
            start = cut;
        }
        out.add(t.substring(start).trim());
        return out;
    }

    public static Renderer.Content of(Ayat.A a) {
        List<String> p = parts(a.t);
        if (p.size() == 1) return new Renderer.Content(a.t, a.ref(), a);
        // Shows one random part and tags the reference as (k/n).
        int k = RND.nextInt(p.size());
        return new Renderer.Content(p.get(k), a.ref() + " (" + (k + 1) + "/" + p.size() + ")", a);
    }

    /** Resolves the theme for the next render. */
    public static Themes.T theme(Context ctx) {
        if (Prefs.photoOn(ctx) && Renderer.photoFile(ctx).exists()) return Themes.PHOTO_THEME;
        int p = Prefs.theme(ctx);
        // -2 picks by hour. Any other out-of-range value, such as -1, picks at random.
        if (p == -2) p = Themes.byHour();
        if (p < 0 || p >= Themes.ALL.length) p = RND.nextInt(Themes.ALL.length);
        return Themes.ALL[p];
    }

    /** Builds the bitmap for the given content (or a fresh random one). */
    public static Bitmap build(Context ctx, Renderer.Content c) throws Exception {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return Renderer.render(ctx, dm.widthPixels, dm.heightPixels, theme(ctx),
                c != null ? c : content(ctx), RND.nextLong());
    }

    /** Sets a bitmap as the wallpaper at the configured target, records timestamp. */
    public static synchronized void set(Context ctx, Bitmap b) throws Exception {
        int which;
        switch (Prefs.target(ctx)) {
            // Target 0 is home, 1 is lock, and any other value is both.
            case 0: which = WallpaperManager.FLAG_SYSTEM; break;
            case 1: which = WallpaperManager.FLAG_LOCK; break;
            default: which = WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM;
        }
        WallpaperManager.getInstance(ctx).setBitmap(b, null, true, which);
        Prefs.setLast(ctx, System.currentTimeMillis());
    }

    public static void apply(Context ctx) throws Exception { apply(ctx, null); }

    public static void apply(Context ctx, Renderer.Content c) throws Exception {
        Bitmap b = build(ctx, c);
        set(ctx, b);
        // The bitmap is recycled once set and cannot be reused.
        b.recycle();
    }

    /** Only changes the wallpaper if 80% of the interval has elapsed since the last change. */
    public static synchronized void applyIfDue(Context ctx) throws Exception {
        // For a 60-minute interval, the change happens after 48 minutes, so an alarm up to 20%
        // early still applies.
        long intervalMs = Prefs.MINUTES[Prefs.interval(ctx)] * 60_000L;
        long since = System.currentTimeMillis() - Prefs.last(ctx);
        if (since < intervalMs * 8 / 10) return;
        apply(ctx);
    }
}
