/*
 * Loads post-prayer dhikr lists from a JSON asset once, keeps a per-day tap counter for each list
 * item in shared preferences, and builds the page into a layout the caller supplies. addTo appends
 * a header card, a container that render fills with the "after" and "tasbeeh" items, and then
 * static cards for the "between" items. Each counter card's tap stores the new value through
 * setProgress and calls render again, which clears the container and rebuilds every card from
 * stored progress. Progress saved on an earlier day reads as zero, and the first write of a new
 * day wipes it.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الأذكار التي تُقال بعد الصلاة وبين الأذان والإقامة.
 * البيانات في salah_adhkar.json، والعدّاد بيتصفّر تلقائيًا مع كل يوم جديد.
 */
public class SalahAdhkar {

    static class Item {
        String text = "";
        String label = "";
        int n = 1;
    }

    /**
     * Holds the three arrays of the JSON root under matching names; only tasbeeh and between
     * entries get a label, so after items keep an empty one.
     */
    static class Data {
        List<Item> after = new ArrayList<>();
        List<Item> tasbeeh = new ArrayList<>();
        List<Item> between = new ArrayList<>();
    }

    // كاش البيانات (تتقري مرة واحدة)
    static Data cache;

    /**
     * Synchronized, so concurrent first calls parse only once; after that every call returns the
     * same cached object.
     */
    static synchronized Data load(Context c) {
        if (cache != null) return cache;
        Data d = new Data();
        try {
            JSONObject root = new JSONObject(Ayat.read(c, "salah_adhkar.json"));
            read(root.optJSONArray("after"), d.after, false);
            read(root.optJSONArray("tasbeeh"), d.tasbeeh, true);
            read(root.optJSONArray("between"), d.between, true);
        } catch (Exception ignored) {
        }
        cache = d;
        return d;
    }

    /**
     * A null array or a non-object entry is skipped, and an entry with no text falls back to 1 for
     * n.
     */
    static void read(JSONArray arr, List<Item> out, boolean labeled) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item();
            it.text = o.optString("text", "");
            it.n = o.optInt("n", 1);
            if (labeled) it.label = o.optString("label", "");
            // Entries with empty text are dropped, so the index that later forms a progress key is
            // the position in the filtered list, not in the JSON array; reordering or inserting
            // entries shifts which saved count each item gets.
            if (it.text.length() > 0) out.add(it);
        }
    }

    // ── العدّاد اليومي (مش بيتخزّن غير لليوم الحالي) ──
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ayahwall", Context.MODE_PRIVATE);
    }

    /**
     * Joins the year and the day of the year with a hyphen, so each calendar day gives a distinct
     * key and the key changes at local midnight.
     */
    static String dayKey() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.DAY_OF_YEAR);
    }

    static int progress(Context c, String key) {
        SharedPreferences p = prefs(c);
        // A stored day that differs from today means the saved counts belong to an earlier day, so
        // every item reads as zero without touching storage.
        if (!dayKey().equals(p.getString("sldDay", ""))) return 0; // يوم جديد
        return p.getInt("sld_" + key, 0);
    }

    static void setProgress(Context c, String key, int v) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit();
        // On the first write of a new day, all per-item entries are removed in the same edit; the
        // day marker itself does not start with "sld_", so it survives the sweep and is then
        // overwritten with today.
        if (!dayKey().equals(p.getString("sldDay", ""))) {
            for (Map.Entry<String, ?> en : p.getAll().entrySet()) {
                if (en.getKey().startsWith("sld_")) e.remove(en.getKey());
            }
            e.putString("sldDay", dayKey());
        }
        // Keys look like "sld_a0" for the first after item or "sld_t2" for the third tasbeeh item,
        // matching the keys render passes in.
        e.putInt("sld_" + key, v);
        e.apply();
    }

    // ── بناء الصفحة ──
    static void addTo(final MainActivity a, LinearLayout r) {
        final Data d = load(a);

        r.addView(a.section("بعد الصلاة"));
        LinearLayout head = a.card();
        head.addView(a.text("أذكار بعد كل صلاة", 15, a.TXT, true));
        TextView note = a.text("ابدأ بالاستغفار وبعدين التسبيح. العدّاد بيرجع من جديد كل يوم، ومفيش نت ولا حساب.",
                12, a.SUB, false);
        note.setLineSpacing(0, 1.35f);
        note.setPadding(0, a.dp(6), 0, 0);
        head.addView(note);
        r.addView(head);

        // This container is handed to render and to every card's tap listener, so a tap rebuilds
        // only the counters and leaves the header and the between cards as they are.
        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        r.addView(box);
        render(a, box, d);

        // The between section and its heading are added only when the JSON gave at least one
        // entry; these cards carry no counter.
        if (!d.between.isEmpty()) {
            r.addView(a.section("بين الأذان والإقامة"));
            for (int i = 0; i < d.between.size(); i++) {
                Item it = d.between.get(i);
                LinearLayout lc = a.card();
                if (it.label.length() > 0) lc.addView(a.text(it.label, 14, a.TXT, true));
                TextView t = a.text(it.text, 15, a.SUB, false);
                t.setLineSpacing(0, 1.45f);
                t.setPadding(0, a.dp(6), 0, 0);
                lc.addView(t);
                r.addView(lc);
            }
        }
    }

    // يرسم قائمة بعد الصلاة + التسبيح (يُعاد رسمها عند كل عدّة)
    static void render(final MainActivity a, final LinearLayout box, final Data d) {
        // Clearing first is needed because render runs again after each tap, and it would
        // otherwise stack a second copy of every card.
        box.removeAllViews();
        int done = 0;
        for (int i = 0; i < d.after.size(); i++) {
            Item it = d.after.get(i);
            // Math.max stops a goal of zero or less, so n of 0 still needs one tap; the min caps
            // the shown value, so a stored 5 against a goal of 3 shows as 3 and counts as done.
            int goal = Math.max(1, it.n);
            int val = Math.min(goal, progress(a, "a" + i));
            // Only after items feed the finished tally; tasbeeh items are shown with counters but
            // never counted here.
            if (val >= goal) done++;
            box.addView(item(a, box, d, it.text, "a" + i, goal, val, 17));
        }

        if (!d.tasbeeh.isEmpty()) {
            TextView th = a.text("تسبيح بعد الصلاة", 15, a.TXT, true);
            th.setPadding(a.dp(4), a.dp(20), 0, a.dp(8));
            box.addView(th);
            for (int i = 0; i < d.tasbeeh.size(); i++) {
                Item it = d.tasbeeh.get(i);
                int goal = Math.max(1, it.n);
                int val = Math.min(goal, progress(a, "t" + i));
                box.addView(item(a, box, d, it.text, "t" + i, goal, val, 22));
            }
            TextView hh = a.text("العدد من حصن المسلم: سبحان الله والحمد لله والله أكبر ثلاثاً وثلاثين، وتكمّل المية بالتهليل.",
                    11, a.SUB, false);
            hh.setLineSpacing(0, 1.3f);
            hh.setPadding(a.dp(4), a.dp(10), 0, 0);
            box.addView(hh);
        }

        // The summary reads "done of total" over the after list only, e.g. 2 finished out of 5
        // items.
        TextView count = a.text("خلّصت " + MushafData.ar(done) + " من " +
                MushafData.ar(d.after.size()), 12, a.SUB, false);
        count.setPadding(a.dp(4), a.dp(14), 0, 0);
        box.addView(count);
    }

    /** بند: نص + عدّاد. اضغط يعدّ، واللي اكتمل بيلوّن. */
    static View item(final MainActivity a, final LinearLayout box, final Data d,
                     final String text, final String key, final int goal, final int init, float size) {
        // The card's look is fixed from the value passed in; it reflects a new count only because
        // render builds new cards after each tap.
        final boolean done = init >= goal;
        LinearLayout lc = a.card();
        if (done) lc.setBackground(a.round(a.dark ? 0xFF24361F : 0xFFF3F7EA, 26, 1, a.ACC));

        TextView t = a.text(text, size, a.TXT, false);
        t.setLineSpacing(0, 1.45f);
        lc.addView(t);

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(10), 0, 0);

        TextView cnt = a.text(done ? "تمّ ✓" : (MushafData.ar(init) + " / " + MushafData.ar(goal)),
                13, done ? a.ACC : a.SUB, true);
        row.addView(cnt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A finished item gets no plus button, and its counter text shows the finished label in
        // the accent colour instead of value over goal.
        if (!done) {
            TextView plus = a.text("عدّ  +", 13, Color.WHITE, true);
            plus.setGravity(Gravity.CENTER);
            plus.setPadding(a.dp(16), a.dp(7), a.dp(16), a.dp(7));
            plus.setBackground(a.round(a.ACC, 18, 0, 0));
            row.addView(plus);
        }
        lc.addView(row);

        View.OnClickListener tap = v -> {
            // Reads fresh progress rather than the captured init value, and returns at the goal,
            // so extra taps on a finished card do nothing.
            int cur = progress(a, key);
            if (cur >= goal) return;
            int nv = cur + 1;
            setProgress(a, key, nv);
            // A longer 60 ms pulse marks the tap that reaches the goal; other taps get 10 ms.
            buzz(a, nv >= goal ? 60 : 10);
            render(a, box, d);
        };
        lc.setOnClickListener(tap);
        // The same listener goes on the counter text and the plus button too, so a tap on any of
        // them counts once through the same path as a tap on the card.
        for (int k = 0; k < row.getChildCount(); k++) row.getChildAt(k).setOnClickListener(tap);
        return lc;
    }

    /**
     * Uses VibrationEffect from API 26 and the older duration overload below it; a missing
     * vibrator returns early, and any throwable, such as a missing vibrate permission, is
     * swallowed so a tap never crashes.
     */
    static void buzz(Context c, int ms) {
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Throwable ignored) {
        }
    }
}
