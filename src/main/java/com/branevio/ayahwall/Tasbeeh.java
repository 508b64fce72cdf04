/*
 * A tasbeeh counter screen: tapping a ring adds one to a session count and to a lifetime total.
 * Both counts are stored in SharedPreferences, along with the index of the chosen target and the
 * chosen phrase. build() creates the views once and keeps them in fields. The chip rows store a
 * new choice and rebuild themselves, while tap(), reset() and refresh() update those same views.
 * No value is cached in a field: each use reads it back from preferences, so the preferences file
 * is the state shared by the tab and its Ring. build() must run before tap(), reset() or
 * refresh(), because those methods use the view fields it assigns.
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

/**
 * The tasbeeh counter tab: a tap ring with a persisted session count and total.
 */
public class Tasbeeh {
    /**
     * PHRASES and PHRASE_LABELS are parallel arrays; the stored "tbPhrase" index picks the same
     * entry from both, so they must keep equal length and order.
     */
    static final String[] PHRASES = {"سُبْحَانَ اللَّهِ", "الْحَمْدُ لِلَّهِ", "اللَّهُ أَكْبَرُ", "لَا إِلَهَ إِلَّا اللَّهُ", "أَسْتَغْفِرُ اللَّهَ", "اللَّهُمَّ صَلِّ عَلَى مُحَمَّدٍ", "لَا حَوْلَ وَلَا قُوَّةَ إِلَّا بِاللَّهِ", "سُبْحَانَ اللَّهِ وَبِحَمْدِهِ"};
    static final String[] PHRASE_LABELS = {"سبحان الله", "الحمد لله", "الله أكبر", "لا إله إلا الله", "أستغفر الله", "الصلاة على النبي", "لا حول ولا قوة", "سبحان الله وبحمده"};
    /**
     * Parallel to TARGET_LABELS. The stored "tbTarget" is an index into this array, not a count,
     * so the default 0 selects 33. The value 0 means no limit and is excluded by the goal > 0
     * checks.
     */
    static final int[] TARGETS = {33, 99, 100, 1000, 0};
    static final String[] TARGET_LABELS = {"٣٣", "٩٩", "١٠٠", "١٠٠٠", "بدون حد"};

    final MainActivity activity;
    Tasbeeh(MainActivity a) { this.activity = a; }

    /**
     * Every getter opens the same named file, so these keys are visible to any code in the app
     * that opens that name.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ayahwall", Context.MODE_PRIVATE);
    }
    /**
     * Each key defaults to 0 when absent, so a fresh install starts with zero counts, the first
     * target and the first phrase.
     */
    static int count(Context c) { return prefs(c).getInt("tbCount", 0); }
    static int total(Context c) { return prefs(c).getInt("tbTotal", 0); }
    static int target(Context c) { return prefs(c).getInt("tbTarget", 0); }
    static int phrase(Context c) { return prefs(c).getInt("tbPhrase", 0); }

    // --- live views ---
    TextView countView, totalView, phraseView, hintView;
    Ring ring;
    LinearLayout targetRow, phraseRow;

    View build() {
        LinearLayout body = new LinearLayout(activity);
        ScrollView scroll = activity.scroll(body);

        TextView hint = activity.text("اضغط على الدايرة تعدّ. العدد بيفضل محفوظ لو قفلت التطبيق.", 13, activity.SUB, false);
        hint.setPadding(0, activity.dp(4), 0, activity.dp(18));
        body.addView(hint);

        // ---- the counter card ----
        LinearLayout card = activity.card();
        // The stored phrase index must lie within PHRASES, since it is used directly as an array
        // index.
        phraseView = activity.text(PHRASES[phrase(activity)], 24, activity.TXT, true);
        phraseView.setGravity(Gravity.CENTER);
        phraseView.setPadding(0, activity.dp(6), 0, activity.dp(4));
        card.addView(phraseView);
        TextView zkr = activity.text("الذكر", 11, activity.SUB, false);
        zkr.setGravity(Gravity.CENTER);
        card.addView(zkr);

        int size = activity.dp(216);
        FrameLayout ringWrap = new FrameLayout(activity);
        ring = new Ring(activity);
        ringWrap.addView(ring, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        // The number is laid over the ring in the same frame, at the same size and centred, so it
        // sits inside the circle.
        countView = activity.text(MushafData.ar(count(activity)), 52, activity.TXT, true);
        countView.setGravity(Gravity.CENTER);
        ringWrap.addView(countView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        // Listeners are on the wrapper, so a tap on the number counts as well; returning true from
        // the long press consumes it, so a reset is not followed by a tap.
        ringWrap.setOnClickListener(v -> tap());
        ringWrap.setOnLongClickListener(v -> { reset(); return true; });
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(size, size);
        pr.gravity = Gravity.CENTER_HORIZONTAL;
        pr.topMargin = activity.dp(14);
        card.addView(ringWrap, pr);

        hintView = activity.text("", 12, activity.SUB, false);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, activity.dp(10), 0, 0);
        card.addView(hintView);
        totalView = activity.text("", 13, activity.SUB, false);
        totalView.setGravity(Gravity.CENTER);
        totalView.setPadding(0, activity.dp(12), 0, activity.dp(4));
        card.addView(totalView);
        body.addView(card);

        // ---- target ----
        body.addView(activity.section("العدد"));
        targetRow = new LinearLayout(activity);
        body.addView(activity.cardWrap(targetRow));

        // ---- phrase ----
        body.addView(activity.section("الذكر"));
        phraseRow = new LinearLayout(activity);
        body.addView(activity.cardWrap(phraseRow));

        Button btnReset = activity.button("تصفير العدّاد", false);
        LinearLayout.LayoutParams pres = new LinearLayout.LayoutParams(-1, activity.dp(48));
        pres.topMargin = activity.dp(20);
        body.addView(btnReset, pres);
        btnReset.setOnClickListener(v -> reset());

        TextView foot = activity.text("العدد الكلي بيزيد مع كل تسبيحة وبيتحفظ. التصفير بيرجّع عدّاد الجلسة بس، والكلي بيفضل زي ما هو.", 11, activity.SUB, false);
        foot.setLineSpacing(0, 1.3f);
        foot.setPadding(0, activity.dp(14), 0, 0);
        body.addView(foot);

        // Runs last because these calls write to targetRow, phraseRow, hintView and the count
        // views assigned above.
        buildTargets();
        buildPhrases();
        refresh();
        return scroll;
    }

    void buildTargets() {
        // Rebuilding passes target(activity) again, which now returns the stored i, so the
        // highlighted chip follows the choice. The session count is cleared; the total is not.
        activity.chips(targetRow, TARGET_LABELS, target(activity), i -> {
            prefs(activity).edit().putInt("tbTarget", i).apply();
            // a new goal starts the session count from zero
            prefs(activity).edit().putInt("tbCount", 0).apply();
            hintView.setText("");
            buildTargets();
            refresh();
        });
    }

    void buildPhrases() {
        // Changing the phrase keeps both counts, so only the phrase text and the chip row need
        // updating, not refresh().
        activity.chips(phraseRow, PHRASE_LABELS, phrase(activity), i -> {
            prefs(activity).edit().putInt("tbPhrase", i).apply();
            phraseView.setText(PHRASES[i]);
            buildPhrases();
        });
    }

    // --- the counting ---
    void tap() {
        // Read-modify-write through preferences. apply() writes to disk later, but the in-memory
        // values update at once, so the next tap reads the new numbers. Both keys go through one
        // editor and are applied together.
        int c = count(activity) + 1;
        int t = total(activity) + 1;
        prefs(activity).edit().putInt("tbCount", c).putInt("tbTotal", t).apply();
        buzz(12);
        int goal = TARGETS[target(activity)];
        // Example with goal 33: at 33 a longer buzz plays and the done message appears; at 34 the
        // message is cleared; after that neither branch runs. Counting continues past the goal.
        // With no limit (goal 0) neither branch ever runs.
        if (goal > 0 && c == goal) {
            buzz(90);
            hintView.setText("تمّ العدد " + MushafData.ar(goal) + " ✓  —  كمّل براحتك");
        } else if (goal > 0 && c == goal + 1) {
            hintView.setText("");
        }
        refresh();
    }

    /**
     * Only the session count is zeroed; tbTotal is left as it is.
     */
    void reset() {
        prefs(activity).edit().putInt("tbCount", 0).apply();
        hintView.setText("");
        buzz(20);
        refresh();
    }

    void refresh() {
        int c = count(activity);
        countView.setText(MushafData.ar(c));
        totalView.setText("المجموع الكلي: " + MushafData.ar(total(activity)));
        // The ring draws from preferences, so invalidating it is enough to redraw progress. The
        // null check covers a call before build().
        if (ring != null) ring.invalidate();
    }

    /**
     * Uses VibrationEffect on API 26 and above and the older duration overload below that. Any
     * failure, such as a missing vibrate permission, is swallowed so haptics never break a tap.
     */
    void buzz(int ms) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(ms);
        } catch (Throwable ignored) {}
    }

    /** The progress ring drawn around the counter. */
    static class Ring extends View {
        final MainActivity activity;
        final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        Ring(MainActivity a) {
            super(a); this.activity = a;
            track.setStyle(Paint.Style.STROKE);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.ROUND);
        }
        /**
         * The inset pad is half the stroke plus 2dp, keeping the stroke inside the view bounds.
         * The grey track is a full circle, and the progress arc starts at -90 degrees (twelve
         * o'clock) and runs clockwise. With goal 33 and count 11, frac is about 0.333, giving 120
         * degrees; counts above the goal are capped at a full circle. With no limit and count 250,
         * frac is 50/100 = 0.5, giving 180 degrees; at 200 frac is 0, so no arc is drawn.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float stroke = activity.dp(11);
            track.setStrokeWidth(stroke);
            track.setColor(activity.dark ? 0xFF2A3D2A : 0xFFD8E4C2);
            arc.setStrokeWidth(stroke);
            arc.setColor(activity.ACC);
            float pad = stroke / 2f + activity.dp(2);
            RectF oval = new RectF(pad, pad, w - pad, h - pad);
            c.drawArc(oval, 0, 360, false, track);
            int goal = TARGETS[target(activity)];
            float frac;
            if (goal > 0) {
                frac = Math.min(1f, (float) count(activity) / goal);
            } else {
                // no target: the ring wraps around every 100
                frac = (count(activity) % 100) / 100f;
            }
            if (frac > 0) c.drawArc(oval, -90, 360f * frac, false, arc);
        }
    }
}
