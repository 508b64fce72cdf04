/*
 * Shows a list of salawat forms read from a JSON asset and, when one is chosen, a detail screen
 * with a tap counter, a running total and a selectable target for that form. One root layout is
 * kept in box and redrawn by render, which shows the list or the detail view according to the open
 * index; build must run first, because render does nothing while box is null. Each form's count,
 * total and target index live in shared preferences under keys ending in the form's position. Taps
 * update the count text, total text and Ring in place, while picking a target or moving between
 * screens rebuilds the whole screen.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * صفحة «صيغ الصلاة على النبي ﷺ».
 *
 * كل صيغة ليها عدّاد:
 *  - تضغط على الدايرة = +1 (مع اهتزازة).
 *  - تختار عدد المرات (١٠ / ١٠٠ / ١٠٠٠ / بدون حد)، واختيار عدد جديد بيصفّر العدّاد،
 *    والدايرة بتتملّى لحد ما توصل.
 *  - تضغط مطوّل على الدايرة = تصفير العدّاد.
 * العدّاد والمجموع بيفضلوا محفوظين.
 *
 * الصيغ في salawat.json.
 */
public class SalawatPage {

    // عدد المرات اللي المستخدم ممكن يختارها؛ 0 معناه «بدون تحديد»
    static final int[] TARGETS = {10, 100, 1000, 0};
    /**
     * Parallel to TARGETS: the label at each position names the target at the same position, and
     * the chip row passes that position back.
     */
    static final String[] TARGET_LABELS = {"١٠", "١٠٠", "١٠٠٠", "بدون حد"};

    final MainActivity a;

    // -1 = شاشة القائمة ؛ غير كده = فهرس الصيغة اللي متفتحة
    int open = -1;

    // عناصر بنحتاج نحدّثها وقت ما العدّاد يدوس
    LinearLayout box;
    /**
     * These views are set by the last detail call; tap and resetCount null-check them before
     * updating in place.
     */
    TextView totalView;
    TextView ringCount;
    Ring ring;

    SalawatPage(MainActivity a) {
        this.a = a;
    }

    static class Form {
        String title = "";
        String text = "";
        String fadl = "";
    }

    // كاش البيانات عشان ما نقراش الملف مع كل فتحة شاشة
    static List<Form> cache;
    static List<String> fadlCache;

    /**
     * getString throws when title or text is missing, which ends the loop and keeps only the forms
     * read before it; the list, even if empty, is cached for the life of the class.
     */
    static synchronized List<Form> forms(Context c) {
        if (cache != null) return cache;
        List<Form> out = new ArrayList<>();
        try {
            JSONArray a = new JSONObject(Ayat.read(c, "salawat.json")).getJSONArray("forms");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Form f = new Form();
                f.title = o.getString("title");
                f.text = o.getString("text");
                f.fadl = o.optString("fadl", "");
                out.add(f);
            }
        } catch (Exception ignored) {
        }
        cache = out;
        return out;
    }

    /**
     * Reads the same file again for the top-level "fadl" array, with its own cache, so the list
     * screen can show general virtues without depending on forms().
     */
    static synchronized List<String> fadlList(Context c) {
        if (fadlCache != null) return fadlCache;
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONObject(Ayat.read(c, "salawat.json")).optJSONArray("fadl");
            if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {
        }
        fadlCache = out;
        return out;
    }

    // ───── مفاتيح التفضيلات وقت صيغة معيّنة ─────
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ayahwall", Context.MODE_PRIVATE);
    }
    // c=عدّاد ، t=المجموع الكلي ، g=الهدف (فهرس داخل TARGETS)
    static int count(Context c, int i) { return prefs(c).getInt("slw_c" + i, 0); }
    static int total(Context c, int i) { return prefs(c).getInt("slw_t" + i, 0); }
    /**
     * An unset target index reads as 0, which Ring maps to TARGETS[0], a target of 10.
     */
    static int goal(Context c, int i) { return prefs(c).getInt("slw_g" + i, 0); }

    // ───────────── البناء ─────────────
    View build() {
        LinearLayout root = new LinearLayout(a);
        ScrollView sv = a.scroll(root);
        // box is assigned before render because render returns early while it is null.
        box = root;
        render();
        return sv;
    }

    void render() {
        if (box == null) return;
        box.removeAllViews();
        // An open index below zero shows the list; any other value goes to detail, which checks
        // the range itself.
        if (open < 0) list(); else detail(open);
    }

    // ───────────── القائمة ─────────────
    void list() {
        box.addView(a.text("الصلاة على النبي ﷺ", 26, a.TXT, true));
        TextView sub = a.text("صيغ من حصن المسلم  •  كل صيغة بعدّادها، والعدد بيتحفظ", 13, a.SUB, false);
        sub.setPadding(0, a.dp(4), 0, a.dp(14));
        box.addView(sub);

        // الفضل في كارت فوق
        List<String> fadl = fadlList(a);
        if (!fadl.isEmpty()) {
            LinearLayout fc = a.card();
            fc.addView(a.text("فضلها", 15, a.TXT, true));
            for (int i = 0; i < fadl.size(); i++) {
                TextView t = a.text(fadl.get(i), 14, a.SUB, false);
                t.setLineSpacing(0, 1.45f);
                t.setPadding(0, a.dp(i == 0 ? 8 : 12), 0, 0);
                fc.addView(t);
            }
            box.addView(fc);
        }

        List<Form> fs = forms(a);
        box.addView(a.section("الصيغ"));
        for (int i = 0; i < fs.size(); i++) {
            // Copied into a final local so the click lambda keeps this card's index rather than
            // the loop variable.
            final int idx = i;
            Form f = fs.get(i);
            LinearLayout card = a.card();
            card.addView(a.text(f.title, 17, a.TXT, true));
            TextView preview = a.text(preview(f.text), 13, a.SUB, false);
            preview.setLineSpacing(0, 1.35f);
            preview.setPadding(0, a.dp(6), 0, a.dp(10));
            card.addView(preview);
            card.addView(a.text("المجموع: " + MushafData.ar(total(a, i)),
                    12, a.ACC, true));
            // Setting open alone does nothing visible; render must follow to swap the list for the
            // detail view.
            card.setOnClickListener(v -> {
                open = idx;
                render();
            });
            box.addView(card);
        }

        TextView hint = a.text("العدّاد بيفضل محفوظ لو قفلت التطبيق، وكل صيغة ليها عدّاد لوحدها."
                + " مفيش نت ولا حساب.", 11, a.SUB, false);
        hint.setLineSpacing(0, 1.3f);
        hint.setPadding(a.dp(4), a.dp(16), 0, 0);
        box.addView(hint);
    }

    // معاينة قصيرة: النص في سطر واحد ومقصوص على ٩٦ حرف
    static String preview(String text) {
        // Newlines become spaces so the preview stays on one line; a 120-character text becomes
        // its first 96 characters plus an ellipsis, while 96 or fewer are returned unchanged.
        String t = text == null ? "" : text.replace("\n", " ");
        return t.length() > 96 ? t.substring(0, 96) + "…" : t;
    }

    // ───────────── تفاصيل الصيغة (النص + العدّاد) ─────────────
    void detail(final int i) {
        List<Form> fs = forms(a);
        // An index outside the current list, e.g. after the JSON shrinks, resets to the list
        // screen instead of failing on get.
        if (i < 0 || i >= fs.size()) {
            open = -1;
            list();
            return;
        }
        Form f = fs.get(i);

        // رجوع
        TextView back = a.text("‹  رجوع للصيغ", 13, a.ACC, true);
        back.setPadding(0, 0, 0, a.dp(10));
        back.setOnClickListener(v -> {
            open = -1;
            render();
        });
        box.addView(back);

        box.addView(a.text(f.title, 22, a.TXT, true));

        // نص الصيغة
        LinearLayout textCard = a.card();
        TextView t = a.text(f.text, 18, a.TXT, false);
        t.setLineSpacing(0, 1.5f);
        textCard.addView(t);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = a.dp(12);
        box.addView(textCard, tp);

        // ── العدّاد: دايرة بتمتلي + رقم العدّ + «كام مرة» ──
        LinearLayout counter = a.card();

        int ringSize = a.dp(200);
        FrameLayout ringBox = new FrameLayout(a);
        ring = new Ring(a);
        // The Ring and the count text are both the full ring size and centred in the same frame,
        // so the number sits in the middle of the circle.
        ringBox.addView(ring, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));

        ringCount = a.text(MushafData.ar(count(a, i)), 46, a.TXT, true);
        ringCount.setGravity(Gravity.CENTER);
        ringBox.addView(ringCount, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));

        // ضغط = +1 ، ضغط مطوّل = تصفير
        ringBox.setOnClickListener(v -> tap(i));
        // Returning true consumes the long press, so releasing the finger does not also fire the
        // click that would count one.
        ringBox.setOnLongClickListener(v -> {
            resetCount(i);
            return true;
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ringSize, ringSize);
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        counter.addView(ringBox, rp);

        totalView = a.text("المجموع الكلي: " + MushafData.ar(total(a, i)), 13, a.SUB, false);
        totalView.setGravity(Gravity.CENTER);
        totalView.setPadding(0, a.dp(8), 0, 0);
        counter.addView(totalView);

        TextView info = a.text("اضغط على الدايرة تعدّ، والضغط المطوّل يصفّر عدّاد الصيغة.", 11, a.SUB, false);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, a.dp(6), 0, 0);
        counter.addView(info);

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = a.dp(14);
        box.addView(counter, cp);

        // ── الهدف ──
        box.addView(a.section("العدد"));
        LinearLayout goalRow = new LinearLayout(a);
        box.addView(a.cardWrap(goalRow));
        // The chosen value is stored as the target index, the same index Ring uses on TARGETS and
        // the chip row gets as its current selection.
        a.chips(goalRow, TARGET_LABELS, goal(a, i), value -> {
            // هدف جديد = عدّاد جديد من الصفر
            prefs(a).edit()
                    .putInt("slw_g" + i, value)
                    .putInt("slw_c" + i, 0)
                    .apply();
            // A full render is used here because the highlighted chip and the ring both depend on
            // the new target.
            render();
        });

        // فضل الصيغة لو فيه
        if (f.fadl != null && f.fadl.length() > 0) {
            box.addView(a.section("الفضل"));
            LinearLayout fc = a.card();
            TextView ft = a.text(f.fadl, 14, a.SUB, false);
            ft.setLineSpacing(0, 1.45f);
            fc.addView(ft);
            box.addView(fc);
        }

        // زرار تصفير
        Button reset = a.button("تصفير عدّاد الصيغة", false);
        LinearLayout.LayoutParams rb = new LinearLayout.LayoutParams(-1, a.dp(46));
        rb.topMargin = a.dp(16);
        box.addView(reset, rb);
        reset.setOnClickListener(v -> resetCount(i));
    }

    // ───────────── ضغطة عدّ ─────────────
    void tap(int i) {
        // Count and total are written in one edit; both are read before apply, so each goes up by
        // exactly one per tap.
        int next = count(a, i) + 1;
        prefs(a).edit()
                .putInt("slw_c" + i, next)
                .putInt("slw_t" + i, total(a, i) + 1)
                .apply();
        buzz(10);

        // تحديث مكاني من غير رسم شاشة كاملة
        if (ringCount != null) ringCount.setText(MushafData.ar(next));
        if (totalView != null) totalView.setText("المجموع الكلي: "
                + MushafData.ar(total(a, i)));
        // invalidate makes Ring redraw, and onDraw reads the stored count and target again itself.
        if (ring != null) ring.invalidate();
    }

    void resetCount(int i) {
        // Only the current count is zeroed; the running total stays as it was, which is why the
        // total text is refreshed from storage.
        prefs(a).edit().putInt("slw_c" + i, 0).apply();
        buzz(20);
        if (ringCount != null) ringCount.setText(MushafData.ar(0));
        if (totalView != null) totalView.setText("المجموع الكلي: "
                + MushafData.ar(total(a, i)));
        if (ring != null) ring.invalidate();
    }

    /**
     * Vibrates for the given milliseconds with the API 26 effect or the older overload below it,
     * returning early without a vibrator and swallowing any throwable.
     */
    void buzz(int ms) {
        try {
            Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Throwable ignored) {
        }
    }

    // ───────────── الدايرة: خلفية خفيفة + قوس بيتملّى ─────────────
    class Ring extends View {
        final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ring(MainActivity a) {
            super(a);
            track.setStyle(Paint.Style.STROKE);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float stroke = a.dp(11);
            track.setStrokeWidth(stroke);
            track.setColor(a.dark ? 0xFF2A3D2A : 0xFFD8E4C2);
            arc.setStrokeWidth(stroke);
            arc.setColor(a.ACC);

            // A stroke is centred on its path, so insetting by half its width plus a small margin
            // keeps the whole ring inside the view bounds.
            float pad = stroke / 2f + a.dp(2);
            RectF rf = new RectF(pad, pad, w - pad, h - pad);
            c.drawArc(rf, 0, 360, false, track);

            // نسبة الملوّن: لو فيه هدف → نسبة التكرار من الهدف
            // لو مفتوح → حلقة كاملة كل ١٠٠ تكرار
            int t = TARGETS[goal(a, open)], cnt = count(a, open);
            float pct;
            // With a target, the fill is count over target capped at 1, e.g. 37 of 100 gives 0.37;
            // with no limit the ring fills every 100 taps, so 250 gives 0.5 and 300 gives 0, an
            // empty ring.
            if (t > 0) pct = Math.min(1f, (float) cnt / t);
            else pct = (cnt % 100) / 100f;

            if (pct > 0) {
                // Starts at -90 degrees, the top of the circle, and sweeps clockwise, so 0.37
                // covers about 133 degrees.
                c.drawArc(rf, -90, 360f * pct, false, arc);
            }
        }
    }
}
