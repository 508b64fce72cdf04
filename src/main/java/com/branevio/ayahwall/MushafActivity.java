/*
 * Shows the Mushaf one page at a time, with jump menus, search, bookmarks, themes, full-screen
 * mode and a khatma reading plan. onCreate builds the whole view tree in code: a top bar, a header
 * strip, a ScrollView holding PageView, and a bottom bar. Navigation runs through go(), jump() and
 * show(). These set page and sel, save the last page, refresh the labels and hand the page to
 * PageView.setPage. That call drops PageView's cached text, so the next measure pass rebuilds it
 * and fits the font again. Colors are read once when the views are built, so changing the theme
 * recreates the activity.
 */
package com.branevio.ayahwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Mushaf reader: one Mushaf page at a time (Amiri Quran font). The page text
 * is laid out with StaticLayout and the font size is fitted so the whole page
 * sits inside the available height.
 *  - Horizontal swipe or the bottom buttons move one page.
 *  - Jump anywhere: Surah / Juz / Hizb and quarter / page or ayah / search / bookmarks.
 *  - Tapping an ayah opens its tafsir with bookmark, share and set-as-wallpaper actions.
 *  - Themes (Day / Night / Sepia), adjustable page font size, optional
 *    screen-on-while-open, and a khatma reading plan.
 */
public class MushafActivity extends Activity {

    /**
     * The chosen index is saved as the "mode" preference and later passed to applyColors, where 1
     * picks the dark palette, 2 the third palette, and any other value the first.
     */
    static final String[] MODES = {"نهاري", "ليلي", "سيبيا"};

    /**
     * tf is the Mushaf font used by tv() and the page text; ui is used by chip() and the painted
     * header text.
     */
    Typeface tf, ui;
    /**
     * page is 1-based; sel is the global ayah index to highlight, or -1 for none.
     */
    int page = 1, sel = -1;
    TextView title, hdrJuz, hdrSurah, pageLbl;
    Glyph fsBtn, star;
    LinearLayout topBar, botBar, rootLl;
    PageView pv;
    ScrollView sv;
    /**
     * full is the saved immersive state; dark is set only by applyColors.
     */
    boolean full, dark;
    GestureDetector gd;

    /**
     * These are filled by applyColors before build() reads them; ACC stays the same in every
     * theme.
     */
    int BG, TXT, SUB, GOLD, ACC = 0xFF4F6F3A;

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 and v=44 gives 121.0 + 0.5, which truncates
     * to 121.
     */
    int dp(float v) { return (int)(getResources().getDisplayMetrics().density * v + 0.5f); }
    /**
     * -1 means no theme was ever chosen, and onCreate then follows the system night mode.
     */
    int mode() { return MushafData.sp(this).getInt("mode", -1); }
    /**
     * Defaults to 24; size() keeps stored values within 16..40.
     */
    int fontSize() { return MushafData.sp(this).getInt("size", 24); }
    boolean keepOn() { return MushafData.sp(this).getBoolean("keep", false); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Crash.install(getApplicationContext());
        // MushafData must be loaded before build() and show(), which index its arrays.
        MushafData.load(this);
        tf = Typeface.createFromAsset(getAssets(), "fonts/amiriquran.ttf");
        ui = Fonts.get(this, 0);
        int m = mode();
        // With no saved mode, system night mode maps to 1 (dark) and anything else to 0.
        if (m < 0) m = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
        applyColors(m);
        getWindow().setStatusBarColor(0xFF2F4A24);
        // Must come after applyColors, because BG is still 0 before it.
        getWindow().setNavigationBarColor(BG);

        int p = getIntent().getIntExtra("page", 0);
        // An explicit page extra above 0 wins, then the saved last page, then page 1.
        page = p > 0 ? p : (MushafData.lastPage(this) > 0 ? MushafData.lastPage(this) : 1);
        int a = getIntent().getIntExtra("ayah", -1);
        // 0 is a valid ayah index, so the check is >= 0; the ayah's page replaces any page extra,
        // and the ayah is highlighted.
        if (a >= 0) { page = MushafData.pageOf(a); sel = a; }
        // build() has to run before show(), which writes into title, star, pageLbl and pv.
        build();

        // immersive full-screen, persisted (default off)
        full = MushafData.sp(this).getBoolean("full", false);
        applyFull();

        // gestures on the whole activity: horizontal swipe = next / previous page
        gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // A right swipe (dx > 0) goes forward, matching right-to-left page order. Example:
            // dx=-200px, dy=50px passes because 200 > 1.6*50 = 80, so the page goes back one,
            // provided 200px is also above 70dp. go() ignores pages past either end.
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Either event can be null when the detector missed the down event; those flings
                // are ignored.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > dp(70) && Math.abs(dx) > Math.abs(dy) * 1.6f) {
                    go(dx > 0 ? page + 1 : page - 1);
                    return true;
                }
                return false;
            }
        });
        show();
    }

    /**
     * m selects one of three palettes; GOLD is shared by modes 0 and 2.
     */
    void applyColors(int m) {
        dark = m == 1;
        BG = m == 1 ? 0xFF0F1610 : m == 2 ? 0xFFF1E4C8 : 0xFFF8F7F0;
        TXT = m == 1 ? 0xFFE9EFE4 : m == 2 ? 0xFF3A2A14 : 0xFF1F2B1B;
        SUB = m == 1 ? 0xFFA9B8A2 : m == 2 ? 0xFF7A5324 : 0xFF64715C;
        GOLD = m == 1 ? 0xFFE8D9A8 : 0xFF8A6A1F;
    }

    /**
     * The detector sees every event first, but the event is still dispatched, so PageView gets
     * flings too; its 10dp movement limit keeps a fling from counting as a tap.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (gd != null) gd.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    /**
     * Labels in the Mushaf font, used for the page header and the ayah dialog.
     */
    TextView tv(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
        return t;
    }

    /**
     * Button-like labels in the UI font, at least 44dp in each direction.
     */
    TextView chip(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(ui, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setGravity(Gravity.CENTER); t.setIncludeFontPadding(false);
        t.setPadding(dp(14), dp(10), dp(14), dp(10)); t.setMinHeight(dp(44)); t.setMinWidth(dp(44));
        return t;
    }

    /**
     * A 22dp radius is half the 44dp chip minimum, so the ends come out rounded.
     */
    GradientDrawable pill(int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(dp(22)); return g;
    }

    /**
     * Builds the whole tree with the colors current at this moment; theme changes rely on
     * recreate() to run this again.
     */
    void build() {
        rootLl = new LinearLayout(this);
        rootLl.setOrientation(LinearLayout.VERTICAL);
        rootLl.setBackgroundColor(BG);
        // RTL puts the first child added on the right, so the menu glyph ends up at the right
        // edge.
        rootLl.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // top bar (hidden in immersive mode)
        LinearLayout bar = new LinearLayout(this);
        topBar = bar;
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF2F4A24);
        bar.setPadding(dp(6), 0, dp(6), 0);
        bar.setElevation(dp(4));
        Glyph menu = new Glyph(this, Glyph.MENU, 0xFFFFFFFF);
        menu.setOnClickListener(v -> menu());
        bar.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44)));
        title = chip("", 16, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView sr = chip("بحث", 14, 0xFFFFFFFF, false);
        sr.setBackground(pill(0x33FFFFFF));
        sr.setPadding(dp(14), dp(6), dp(14), dp(6));
        sr.setOnClickListener(v -> search());
        bar.addView(sr, new LinearLayout.LayoutParams(-2, -2));
        star = new Glyph(this, Glyph.STAR, 0xFFFFFFFF);
        star.setOnClickListener(v -> {
            // A page bookmark is stored as a bookmark on the page's first ayah index, which is
            // also what show() checks for the star icon.
            boolean on = MushafData.toggleBookmark(this, MushafData.pageFirst[page - 1]);
            star.setKind(on ? Glyph.STAR_ON : Glyph.STAR);
            toast(on ? "اتعلّمت الصفحة" : "اتشالت العلامة");
            // Redraws PageView so its ribbon follows the new bookmark state.
            pv.invalidate();
        });
        bar.addView(star, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // full has not been loaded yet at this point, so this starts as FULL; applyFull in
        // onCreate then sets the right icon.
        fsBtn = new Glyph(this, full ? Glyph.FULL_EXIT : Glyph.FULL, 0xFFFFFFFF);
        fsBtn.setOnClickListener(v -> setFull(!full));
        bar.addView(fsBtn, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bar.setMinimumHeight(dp(52));
        rootLl.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        // persistent header strip: juz / hizb / surah
        LinearLayout hdr = new LinearLayout(this);
        hdr.setPadding(dp(18), dp(8), dp(18), 0);
        hdrJuz = tv("", 13, GOLD, true);
        hdrSurah = tv("", 13, GOLD, true);
        hdrSurah.setGravity(Gravity.END);
        hdr.addView(hdrJuz, new LinearLayout.LayoutParams(0, -2, 1));
        hdr.addView(hdrSurah, new LinearLayout.LayoutParams(0, -2, 1));
        hdr.setBackgroundColor(dark ? 0xFF132016 : 0xFFE9EFDD);
        rootLl.addView(hdr, new LinearLayout.LayoutParams(-1, -2));

        // the page
        sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        pv = new PageView(this);
        // Wrap-content height lets PageView grow past the viewport when the text does not fit.
        sv.addView(pv, new ViewGroup.LayoutParams(-1, -2));
        // Weight 1 gives the ScrollView the height left between the bars; PageView.onMeasure reads
        // that height through getParent().
        rootLl.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // bottom bar (hidden in immersive mode): prev / page# / next
        LinearLayout nav = new LinearLayout(this);
        botBar = nav;
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackgroundColor(dark ? 0xFF132016 : 0xFFE9EFDD);
        nav.setPadding(dp(8), dp(6), dp(8), dp(6));
        TextView prev = chip("السابقة", 15, TXT, false);
        prev.setBackground(pill(dark ? 0xFF2A3D2A : 0xFFD8E4C2));
        prev.setOnClickListener(v -> go(page - 1));
        TextView nx = chip("التالية", 15, TXT, false);
        nx.setBackground(pill(dark ? 0xFF2A3D2A : 0xFFD8E4C2));
        nx.setOnClickListener(v -> go(page + 1));
        pageLbl = chip("", 15, TXT, true);
        // Tapping the page number opens the same go-to dialog as the menu.
        pageLbl.setOnClickListener(v -> goTo());
        nav.addView(prev, new LinearLayout.LayoutParams(-2, -2));
        nav.addView(pageLbl, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(nx, new LinearLayout.LayoutParams(-2, -2));
        nav.setMinimumHeight(dp(58));
        rootLl.addView(nav, new LinearLayout.LayoutParams(-1, -2));
        setContentView(rootLl);
        // Restores the saved keep-screen-on choice each time the views are built.
        if (keepOn()) getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // launched with the "search" extra -> open the search dialog once
        if (getIntent() != null && getIntent().getBooleanExtra("search", false)) {
            // The extra is removed after it is read, so the dialog opens only once for this
            // intent.
            getIntent().removeExtra("search");
            // Posted with a short delay on the page view instead of opening the dialog inside
            // build().
            pv.postDelayed(this::search, 250);
        }
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---- immersive full-screen mode (default off) ---------------------------
    /** Toggle immersive full-screen and persist it. */
    void setFull(boolean on) {
        full = on;
        // apply() writes the preference in the background; the in-memory field is already updated.
        MushafData.sp(this).edit().putBoolean("full", on).apply();
        applyFull();
    }

    /** Apply the current immersive state: hide/show the bars + system bars. */
    void applyFull() {
        // Each view is null-checked, so this can run even if build() has not created them.
        if (topBar != null) topBar.setVisibility(full ? View.GONE : View.VISIBLE);
        if (botBar != null) botBar.setVisibility(full ? View.GONE : View.VISIBLE);
        if (fsBtn != null) fsBtn.setKind(full ? Glyph.FULL_EXIT : Glyph.FULL);
        Window w = getWindow();
        // API 30 and newer use WindowInsetsController; older versions fall back to the deprecated
        // system UI flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                if (full) {
                    // In this mode an edge swipe shows the system bars for a moment and then hides
                    // them again.
                    c.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    c.hide(WindowInsets.Type.statusBars()
                            | WindowInsets.Type.navigationBars());
                } else {
                    c.show(WindowInsets.Type.statusBars()
                            | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            View d = w.getDecorView();
            @SuppressWarnings("deprecation")
            int flags = full
                    ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    : 0;
            // Setting the flags back to 0 brings the status and navigation bars back.
            d.setSystemUiVisibility(flags);
        }
        // the page re-fits the taller/shorter area: relayout + redraw
        if (pv != null) { pv.requestLayout(); pv.invalidate(); }
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // The system can show the bars again while focus is elsewhere, for example under a dialog,
        // so they are hidden again when focus returns.
        if (has && full) applyFull();      // re-hide the system bars when focus returns
    }

    @Override public void onBackPressed() {
        // While full-screen, Back only leaves full-screen and does not close the activity.
        if (full) { setFull(false); return; }   // first back leaves full-screen
        super.onBackPressed();
    }

    void size(int d) {
        // Clamped to 16..40, e.g. 38+2 gives 40 and 16-2 stays 16; show() then triggers a new
        // measure with the new size.
        int s = Math.max(16, Math.min(40, fontSize() + d));
        MushafData.sp(this).edit().putInt("size", s).apply();
        show();
    }

    // ---- navigation ------------------------------------------------------
    void go(int p) {
        // Out-of-range pages are ignored, so swiping past page 1 or the last page does nothing.
        if (p < 1 || p > MushafData.pages()) return;
        // Clears the highlight and scrolls back to the top of the new page.
        page = p; sel = -1; show(); sv.scrollTo(0, 0);
    }

    void show() {
        // Every page shown is saved as the last page, so the next launch without extras opens
        // here.
        MushafData.setLastPage(this, page);
        // s is the index of the page's first ayah and e is exclusive, so e - 1 is the last ayah on
        // the page.
        int s = MushafData.pageFirst[page - 1], e = MushafData.pageEnd(page);
        Ayat.A f = MushafData.all.get(s), l = MushafData.all.get(e - 1);
        title.setText("صفحة " + MushafData.ar(page));
        pageLbl.setText(MushafData.ar(page) + " من " + MushafData.ar(MushafData.pages()));
        // quarterOf returns a 1-based quarter number; the hizb is (q-1)/4+1, e.g. q=9 gives 8/4+1
        // = 3. When it returns 0, the hizb part is left out.
        hdrJuz.setText("الجزء " + MushafData.ar(f.juz)
                + (MushafData.quarterOf(s) > 0 ? "  •  الحزب " + MushafData.ar((MushafData.quarterOf(s) - 1) / 4 + 1) : ""));
        // One surah name if the first and last ayah share a surah number, otherwise a "first –
        // last" range.
        hdrSurah.setText(f.n == l.n
                ? "سورة " + f.s
                : "سورة " + f.s + " – " + l.s);
        // The star only tracks the first ayah's bookmark, matching what the star button toggles.
        star.setKind(MushafData.bookmarks(this).contains(s) ? Glyph.STAR_ON : Glyph.STAR);
        pv.setPage(page, sel);
    }

    // ---- ayah dialog -----------------------------------------------------
    void ayahDialog(int i) {
        // i is a global ayah index into MushafData.all.
        Ayat.A a = MushafData.all.get(i);
        // Highlights the tapped ayah while the dialog is open; the dismiss listener below removes
        // it.
        sel = i; pv.setPage(page, sel);
        String tafsir = MushafData.tafsir(this, i);
        ScrollView sg = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView ay = tv(a.t, 20, TXT, false);
        ay.setLineSpacing(0, 1.4f);
        box.addView(ay);
        TextView th = tv("التفسير الميسر", 14, GOLD, true);
        th.setPadding(0, dp(14), 0, dp(4));
        box.addView(th);
        // An empty tafsir string gets a fallback message instead of a blank area.
        TextView tb = tv(tafsir.isEmpty() ? "التفسير مش متاح لالآية دي" : tafsir, 15, SUB, false);
        tb.setLineSpacing(0, 1.3f);
        box.addView(tb);
        TextView shareBtn = chip("شارك كصورة", 14, 0xFFFFFFFF, true);
        shareBtn.setGravity(Gravity.CENTER);
        shareBtn.setBackground(pill(ACC));
        shareBtn.setPadding(dp(18), dp(10), dp(18), dp(10));
        LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(-1, -2);
        shlp.topMargin = dp(18);
        box.addView(shareBtn, shlp);
        shareBtn.setOnClickListener(x -> ShareAyah.share(this, a));
        sg.addView(box);

        // Read once when the dialog is built, only to choose the positive button's label.
        boolean marked = MushafData.bookmarks(this).contains(i);
        // Dismissing the dialog in any way clears sel and redraws the page without the highlight.
        new AlertDialog.Builder(this)
            .setTitle("سورة " + a.s + " • آية " + MushafData.ar(a.a))
            .setView(sg)
            .setPositiveButton(marked ? "شيل العلامة" : "علّم هنا", (d, w) -> {
                // toggleBookmark returns the new state, which picks the toast; show() then
                // refreshes the star.
                boolean on = MushafData.toggleBookmark(this, i);
                toast(on ? "اتعلّمت" : "اتشالت");
                show();
            })
            .setNeutralButton("خليها خلفية", (d, w) -> setWallpaper(a))
            .setNegativeButton("إغلاق", null)
            .setOnDismissListener(d -> { sel = -1; pv.setPage(page, -1); })
            .show();
    }

    /** Manual wallpaper apply for a single chosen ayah. */
    void setWallpaper(Ayat.A a) {
        // Applier.apply runs on a worker thread; the result, success or the exception's message,
        // goes back to the UI thread as a toast.
        toast("جاري التطبيق...");
        new Thread(() -> {
            String r;
            try {
                Renderer.Content c = new Renderer.Content(a.t, a.ref(), a);
                Applier.apply(this, c);
                r = "تم تغيير الخلفية";
            } catch (Exception ex) { r = "حصل خطأ: " + ex.getMessage(); }
            final String msg = r;
            runOnUiThread(() -> toast(msg));
        }).start();
    }

    // ---- menu & navigation dialogs ----------------------------------------
    void menu() {
        // The order of these options must match the case numbers in the switch below.
        String[] opts = {"السور", "الأجزاء", "الأحزاب والأرباع", "الذهاب لصفحة أو آية",
            "بحث", "العلامات", "الختمة", "المظهر", "تكبير الخط", "تصغير الخط",
            keepOn() ? "إلغاء إبقاء الشاشة شغّالة" : "إبقاء الشاشة شغّالة"};
        new AlertDialog.Builder(this).setItems(opts, (d, i) -> {
            switch (i) {
                case 0: surahs(); break;
                case 1: juzs(); break;
                case 2: quarters(); break;
                case 3: goTo(); break;
                case 4: search(); break;
                case 5: bookmarks(); break;
                case 6: khatma(); break;
                case 7: theme(); break;
                case 8: size(2); break;
                case 9: size(-2); break;
                case 10: keepToggle(); break;
            }
        }).show();
    }

    /**
     * Unlike go(), this keeps the target ayah highlighted on its page.
     */
    void jump(int ayahIdx) {
        page = MushafData.pageOf(ayahIdx); sel = ayahIdx;
        show(); sv.scrollTo(0, 0);
    }

    void surahs() {
        // surahFirst is indexed by surah number 1..114, hence i + 1.
        String[] names = Ayat.surahNames(this);
        String[] items = new String[114];
        for (int i = 0; i < 114; i++)
            items[i] = MushafData.ar(i + 1) + ".  " + names[i] + "   (ص "
                    + MushafData.ar(MushafData.pageOf(MushafData.surahFirst[i + 1])) + ")";
        new AlertDialog.Builder(this).setTitle("السور")
            .setItems(items, (d, i) -> go(MushafData.pageOf(MushafData.surahFirst[i + 1]))).show();
    }

    void juzs() {
        String[] items = new String[30];
        int[] firsts = new int[30];
        for (int j = 1; j <= 30; j++) {
            // Each juz's first ayah is kept so the click handler can reuse it without looking it
            // up again.
            firsts[j - 1] = MushafData.firstOfJuz(j);
            items[j - 1] = "الجزء " + MushafData.ar(j) + "   (ص "
                    + MushafData.ar(MushafData.pageOf(firsts[j - 1])) + ")";
        }
        new AlertDialog.Builder(this).setTitle("الأجزاء")
            .setItems(items, (d, i) -> go(MushafData.pageOf(firsts[i]))).show();
    }

    /**
     * 240 quarters make 60 hizbs of four, matching the (q-1)/4+1 hizb formula; quarterFirst is
     * 0-based.
     */
    void quarters() {
        String[] items = new String[240];
        for (int q = 1; q <= 240; q++) {
            Ayat.A a = MushafData.all.get(MushafData.quarterFirst[q - 1]);
            items[q - 1] = MushafData.quarterLabel(q) + "   " + a.s + " "
                + MushafData.ar(a.a) + "  (ص "
                + MushafData.ar(MushafData.pageOf(MushafData.quarterFirst[q - 1])) + ")";
        }
        new AlertDialog.Builder(this).setTitle("الأحزاب والأرباع")
            .setItems(items, (d, i) -> jump(MushafData.quarterFirst[i])).show();
    }

    void goTo() {
        EditText et = new EditText(this);
        et.setHint("رقم صفحة (١-٦٠٤) أو سورة:آية مثل ٢:٢٥٥");
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        et.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        new AlertDialog.Builder(this).setTitle("الذهاب").setView(et)
            .setPositiveButton("اذهب", (d, w) -> {
                // Arabic-Indic digits become ASCII, e.g. "٢:٢٥٥" becomes "2:255"; '/' and '-' also
                // work as separators.
                String s = et.getText().toString().trim();
                StringBuilder sb = new StringBuilder();
                for (char ch : s.toCharArray())
                    sb.append(ch >= '٠' && ch <= '٩' ? (char)('0' + ch - '٠') : ch);
                try {
                    String s2 = sb.toString().replace('/', ':').replace('-', ':');
                    // "surah:ayah" jumps to the ayah after checking the surah is within 1..114. A
                    // missing or non-numeric part throws, which lands in the catch and shows the
                    // hint toast. A plain number within 1..604 is treated as a page.
                    if (s2.contains(":")) {
                        String[] pt = s2.split(":");
                        int su = Integer.parseInt(pt[0].trim()), ay = Integer.parseInt(pt[1].trim());
                        if (su < 1 || su > 114) throw new Exception();
                        jump(MushafData.indexOf(su, ay));
                    } else {
                        int n = Integer.parseInt(s2);
                        if (n < 1 || n > 604) throw new Exception();
                        go(n);
                    }
                } catch (Exception ex) { toast("اكتب رقم صفحة أو سورة:آية"); }
            }).setNegativeButton("إلغاء", null).show();
    }

    void search() {
        EditText et = new EditText(this); et.setHint("اسم سورة أو كلمة من آية");
        et.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        new AlertDialog.Builder(this).setTitle("بحث").setView(et)
            .setPositiveButton("ابحث", (d, w) -> runSearch(et.getText().toString()))
            .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Matches are found with MushafData.normalize on both the query and the text; a query shorter
     * than two characters after normalizing is rejected.
     */
    void runSearch(String q) {
        q = MushafData.normalize(q.trim());
        if (q.length() < 2) { toast("اكتب كلمتين على الأقل"); return; }
        toast("بيدوّر...");
        final String fq = q;
        // rows and targets are parallel lists, so row i opens ayah targets[i]. Surah-name matches
        // come first and point at the surah's first ayah.
        new Thread(() -> {
            List<String> rows = new ArrayList<>(); List<Integer> targets = new ArrayList<>();
            String[] names = Ayat.surahNames(this);
            for (int i = 0; i < 114; i++) if (MushafData.normalize(names[i]).contains(fq)) {
                rows.add("سورة " + names[i]); targets.add(MushafData.surahFirst[i + 1]);
            }
            // norm() is indexed like MushafData.all, so a match at i is ayah i.
            String[] n = MushafData.norm();
            // cnt is this search's own, so a second search running beside it can't change it. It
            // counts ayah matches only, capped at 80; surah-name rows come on top.
            int cnt = 0;
            for (int i = 0; i < n.length && cnt < 80; i++) if (n[i].contains(fq)) {
                Ayat.A a = MushafData.all.get(i);
                // Ayah text in a result row is cut to 70 characters plus "...".
                String t = a.t; if (t.length() > 70) t = t.substring(0, 70) + "...";
                rows.add(a.s + " " + MushafData.ar(a.a) + ":  " + t);
                targets.add(i); cnt++;
            }
            // capped is true only when the 80-ayah limit was reached, and it adds a note to the
            // title.
            final boolean capped = cnt >= 80;
            // Any dialog or toast must be shown on the UI thread.
            runOnUiThread(() -> {
                if (rows.isEmpty()) { toast("مفيش نتيجة"); return; }
                new AlertDialog.Builder(this)
                    .setTitle(MushafData.ar(rows.size()) + " نتيجة" + (capped ? " (أول ٨٠)" : ""))
                    .setItems(rows.toArray(new String[0]), (d, i) -> jump(targets.get(i))).show();
            });
        }).start();
    }

    /**
     * ids are ayah indices, shown in the order bookmarks() returns them.
     */
    void bookmarks() {
        List<Integer> ids = MushafData.bookmarks(this);
        if (ids.isEmpty()) { toast("مفيش علامات لسه. اضغط ☆ أو اضغط على آية"); return; }
        String[] items = new String[ids.size()];
        for (int i = 0; i < items.length; i++) {
            Ayat.A a = MushafData.all.get(ids.get(i));
            items[i] = "سورة " + a.s + " آية " + MushafData.ar(a.a)
                + "   (ص " + MushafData.ar(MushafData.pageOf(ids.get(i))) + ")";
        }
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("العلامات (اضغط مطوّلاً للحذف)")
            .setItems(items, (d, i) -> jump(ids.get(i)))
            .setNegativeButton("إغلاق", null).create();
        // A long press removes that bookmark, closes the list and refreshes the star; returning
        // true stops the click from also jumping.
        dlg.getListView().setOnItemLongClickListener((p, v, pos, id) -> {
            MushafData.removeBookmark(this, ids.get(pos));
            toast("اتحذفت"); dlg.dismiss(); show(); return true;
        });
        dlg.show();
    }

    /**
     * Colors are baked into views when they are built, so the activity is recreated to apply the
     * new mode.
     */
    void theme() {
        new AlertDialog.Builder(this).setTitle("المظهر")
            .setItems(MODES, (d, i) -> {
                MushafData.sp(this).edit().putInt("mode", i).apply();
                recreate();
            }).show();
    }

    /** Toggle keeping the screen on while the Mushaf is open. */
    void keepToggle() {
        // Saves the new state and then adds or clears the window flag, so the screen follows it
        // right away.
        boolean v = !keepOn();
        MushafData.sp(this).edit().putBoolean("keep", v).apply();
        Window w = getWindow();
        if (v) w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toast(v ? "الشاشة هتفضل شغّالة" : "رجعت لوضعها العادي");
    }

    // ---- khatma (finisher): reading plan with a target date ----------------
    void khatma() {
        // An end of 0 means there is no plan yet, so setup opens instead.
        long end = Khatma.end(this);
        if (end == 0) { khatmaSetup(); return; }
        int done = Khatma.done(this), total = MushafData.pages();
        // Once done reaches the page count, only a new plan or closing is offered.
        if (done >= total) {
            new AlertDialog.Builder(this).setTitle("الختمة")
                .setMessage("ختمت المصحف. تقبّل الله منك وبارك فيك.")
                .setPositiveButton("ختمة جديدة", (d, w) -> khatmaSetup())
                .setNegativeButton("إغلاق", null).show();
            return;
        }
        // The percentage uses integer division, e.g. done=151 and total=604 give 15100/604 = 25.
        // Today's range ends at min(total, done + portion), e.g. done=600 and portion=20 give
        // pages 601 to 604.
        int portion = Khatma.portion(this);
        boolean marked = Khatma.markedToday(this);
        String info = "التقدّم: " + MushafData.ar(done) + " صفحة من "
            + MushafData.ar(total) + " (" + MushafData.ar(done * 100 / total) + "٪)\n"
            + (marked ? "خلّصت ورد النهارده، جزاك الله خيراً. براحتك لو عايز تكمّل."
                : "ورد النهارده: " + MushafData.ar(portion)
                    + " صفحة، من صفحة " + MushafData.ar(done + 1)
                    + " إلى " + MushafData.ar(Math.min(total, done + portion)))
            + "\nالموعد المستهدف: "
            + new SimpleDateFormat("d/M/yyyy", Locale.US).format(new Date(end));
        // The positive button records today's portion first, then opens the page after the updated
        // done count. The negative button uses the done value read before the dialog opened.
        new AlertDialog.Builder(this).setTitle("الختمة").setMessage(info)
            .setPositiveButton(marked ? "افتح مكاني" : "تمّ ورد النهارده", (d, w) -> {
                if (!marked) { Khatma.markDone(this, portion); toast("بارك الله فيك"); }
                go(Math.min(total, Khatma.done(this) + 1));
            })
            .setNeutralButton("الإعدادات", (d, w) -> khatmaSettings())
            .setNegativeButton("افتح الورد", (d, w) -> go(Math.min(total, done + 1))).show();
    }

    /** Settings for an existing plan: reminder, restart, end. */
    void khatmaSettings() {
        // The reminder label reflects the current setting, and option 1 flips it.
        String remLabel = Khatma.remind(this) ? "قفل التذكير الهادي" : "شغّل تذكير هادي مرة في اليوم";
        String[] opts = {"غيّر الهدف", remLabel, "ابدأ من الأول", "إلغاء الختمة"};
        new AlertDialog.Builder(this).setTitle("الختمة")
            .setItems(opts, (d, w) -> {
                if (w == 0) { khatmaSetup(); return; }
                if (w == 1) {
                    // The toast reads the setting again after toggling, so it reports the new
                    // state.
                    Khatma.setRemind(this, !Khatma.remind(this));
                    toast(Khatma.remind(this) ? "هيجيلك تذكير هادي الساعة ٨ مساءً لو لسه ما خلّصتش ورد اليوم"
                        : "اتقفل التذكير");
                    return;
                }
                // Starting over only resets progress to 0 and keeps the target date; the last
                // option clears the whole plan.
                if (w == 2) { Khatma.setDone(this, 0); toast("بدأنا من الأول"); }
                else { Khatma.clear(this); toast("اتلغت الختمة"); }
            }).show();
    }

    void khatmaSetup() {
        String[] opts = {"٣٠ يوم", "٦٠ يوم", "٩٠ يوم", "تاريخ معيّن"};
        new AlertDialog.Builder(this).setTitle("عايز تختم في قد إيه؟")
            .setItems(opts, (d, w) -> {
                // Options 0 to 2 map to 30, 60 or 90 days; the date option opens a picker set 30
                // days ahead.
                if (w < 3) { Khatma.start(this, new int[]{30, 60, 90}[w]); khatma(); return; }
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 30);
                new DatePickerDialog(this, (pk, y, m, day) -> {
                    Calendar t = Calendar.getInstance();
                    // The target is 23:59 on the chosen day. Days = floor((target-now)/1 day) + 1,
                    // so today at 10:00 gives about 14h, floor 0, so 1 day. Yesterday gives floor
                    // -1, which is 0 and rejected.
                    t.set(y, m, day, 23, 59, 0);
                    long days = Math.floorDiv(t.getTimeInMillis() - System.currentTimeMillis(),
                        86400000L) + 1;
                    if (days < 1) { toast("اختار تاريخ جاي"); return; }
                    Khatma.start(this, (int) days);
                    khatma();
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                   c.get(Calendar.DAY_OF_MONTH)).show();
            }).setNegativeButton("إلغاء", null).show();
    }

    // ---- the page as one auto-fit Spannable -------------------------------
    class PageView extends View {
        /**
         * pg and selIdx copy the activity's page and selection on each setPage.
         */
        int pg, selIdx;
        /**
         * Layout produced by the most recent onMeasure; onDraw and touch handling both read it.
         */
        StaticLayout lay;
        /**
         * null means the text must be rebuilt from pg and selIdx before the next layout.
         */
        SpannableStringBuilder sb;
        /**
         * Character offsets [start, end) of each ayah's text plus its number marker, used to turn
         * a tap into an ayah index.
         */
        final List<int[]> ranges = new ArrayList<>(); // {start,end,ayahIndex}
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * PADT leaves room for the header text at 44dp and its rule at 52dp; PADB for the page
         * number at h-22dp and the rule at h-40dp.
         */
        final int PADX = dp(30), PADT = dp(68), PADB = dp(56);
        float touchX, touchY;

        PageView(Context c) { super(c); }

        /**
         * requestLayout makes onMeasure rebuild the text and fit the font again; invalidate
         * redraws it.
         */
        void setPage(int p, int s) { pg = p; selIdx = s; sb = null; requestLayout(); invalidate(); }

        /**
         * Builds the page as one string: surah titles, opening lines, hizb and quarter marks, then
         * each ayah followed by its number marker.
         */
        void compose() {
            sb = new SpannableStringBuilder(); ranges.clear();
            int s = MushafData.pageFirst[pg - 1], e = MushafData.pageEnd(pg);
            for (int i = s; i < e; i++) {
                Ayat.A a = MushafData.all.get(i);
                // Ayah 1 starts a surah: a centered, larger, gold, bold title line, preceded by a
                // line break unless it opens the page.
                if (a.a == 1) {
                    if (sb.length() > 0) sb.append("\n");
                    int st = sb.length();
                    sb.append("\uFD3F سورة " + a.s + " \uFD3E\n");
                    sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), st, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(1.15f), st, sb.length(), 0);
                    sb.setSpan(new ForegroundColorSpan(GOLD), st, sb.length(), 0);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), st, sb.length(), 0);
                    // Surahs 1 and 9 get no extra centered line; every other surah gets one after
                    // its title.
                    if (a.n != 1 && a.n != 9) {
                        int b0 = sb.length();
                        sb.append("\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650\n");
                        sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), b0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Hizb/rub` mark on its own centered line at every hizb and quarter opening
                int q = MushafData.quarterStartingAt(i);
                if (q > 0 && i != 0) {
                    // Starts the mark on a new line unless the text already ends with one.
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append("\n");
                    int m0 = sb.length();
                    String lbl = MushafData.quarterLabel(q);
                    // hizb opening (q%4==1) gets the wider ۞ mark, rub' hollow ◦
                    String mark = (q % 4 == 1) ? "۞  " : "◦  ";
                    sb.append(mark + lbl + "\n");
                    sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), m0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(0.72f), m0, sb.length(), 0);
                    sb.setSpan(new ForegroundColorSpan(GOLD), m0, sb.length(), 0);
                }
                // Only the ayah text is highlighted, not the number marker after it.
                int st = sb.length();
                sb.append(a.t);
                if (i == selIdx)
                    sb.setSpan(new BackgroundColorSpan(dark ? 0x553E5A2C : 0x55A9C47F), st, sb.length(), 0);
                int en = sb.length();
                // The non-breaking space keeps the marker on the same line as the ayah's end;
                // isSajda adds one more symbol, and the trailing space separates the next ayah.
                sb.append("\u00A0\uFD3F" + MushafData.ar(a.a) + "\uFD3E" + (MushafData.isSajda(i) ? "\u00A0\u06E9" : "") + " ");
                sb.setSpan(new ForegroundColorSpan(GOLD), en, sb.length(), 0);
                // The range includes the marker, so tapping the number also opens its ayah.
                ranges.add(new int[]{st, sb.length(), i});
            }
        }

        /**
         * Converts sp to pixels using scaledDensity; line spacing 0.85 tightens lines, and padding
         * is off so the height is just the text.
         */
        StaticLayout make(float sp, int w) {
            // use the Mushaf font for every span that doesn't name its own face
            tp.setTypeface(tf); tp.setColor(TXT);
            tp.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
            StaticLayout.Builder b = StaticLayout.Builder.obtain(sb, 0, sb.length(), tp, w)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setLineSpacing(0, 0.85f).setIncludePad(false);
            return b.build();
        }

        /**
         * avail is the ScrollView's height. Before the first layout it is 0, so the screen height
         * minus 220dp is used as an estimate.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            int avail = ((View) getParent()).getHeight();
            if (avail <= 0) avail = getResources().getDisplayMetrics().heightPixels - dp(220);
            if (sb == null) compose();
            int tw = w - PADX * 2, th = avail - PADT - PADB;
            // binary-search the largest font that fits the whole page on one "screen"
            float lo = 14f, hi = Math.min(40f, fontSize() + 10f), best = lo;
            for (int it = 0; it < 7; it++) {
                float mid = (lo + hi) / 2;
                StaticLayout L = make(mid, tw);
                if (L.getHeight() <= th) { best = mid; lo = mid; } else hi = mid;
            }
            lay = make(best, tw);
            // At least the viewport height; if even 14sp overflows, the view grows taller and the
            // ScrollView scrolls.
            setMeasuredDimension(w, Math.max(avail, lay.getHeight() + PADT + PADB));
        }

        /**
         * True if any ayah on the page is bookmarked, so the ribbon can appear even when the star,
         * which checks the first ayah only, is off.
         */
        boolean marked() {
            int s = MushafData.pageFirst[pg - 1], e = MushafData.pageEnd(pg);
            List<Integer> b = MushafData.bookmarks(MushafActivity.this);
            for (int i = s; i < e; i++) if (b.contains(i)) return true;
            return false;
        }

        /**
         * Draws the frame, header, rules, page number and ribbon directly, then the text layout.
         */
        @Override protected void onDraw(Canvas cv) {
            if (lay == null) return;
            int w = getWidth(), h = getHeight();
            // double frame — the Mushaf page border
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            bp.setStyle(Paint.Style.STROKE); bp.setStrokeWidth(dp(3));
            bp.setColor(dark ? 0xFF6B8F4B : 0xFF4F6F3A);
            // Outer thick border inset 6dp, inner gold border inset 13dp.
            cv.drawRoundRect(new RectF(dp(6), dp(6), w - dp(6), h - dp(6)), dp(16), dp(16), bp);
            bp.setStrokeWidth(dp(1.1f)); bp.setColor(GOLD);
            cv.drawRoundRect(new RectF(dp(13), dp(13), w - dp(13), h - dp(13)), dp(12), dp(12), bp);

            boolean mk = marked();
            float dn = getResources().getDisplayMetrics().scaledDensity;
            Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
            hp.setTypeface(ui); hp.setTextSize(12.5f * dn); hp.setColor(GOLD);
            int s = MushafData.pageFirst[pg - 1], e = MushafData.pageEnd(pg);
            Ayat.A f = MushafData.all.get(s), l = MushafData.all.get(e - 1);
            String re = f.n == l.n ? "سورة " + f.s : "سورة " + f.s + " – " + l.s;
            // Uses the same hizb formula as the activity header, (q-1)/4+1.
            String jz = "الجزء " + MushafData.ar(f.juz) + "  •  الحزب "
                + MushafData.ar((MushafData.quarterOf(s) - 1) / 4 + 1);
            // header: surah right (+ room for the ribbon), juz left
            hp.setTextAlign(Paint.Align.RIGHT);
            // The surah label moves 30dp left when the ribbon is drawn, so the two do not overlap.
            cv.drawText(re, w - dp(26) - (mk ? dp(30) : 0), dp(44), hp);
            hp.setTextAlign(Paint.Align.LEFT);
            cv.drawText(jz, dp(26), dp(44), hp);
            // rules under the header band + above the page-number strip
            bp.setStrokeWidth(dp(1)); bp.setColor(dark ? 0x66E8D9A8 : 0x668A6A1F);
            cv.drawLine(dp(26), dp(52), w - dp(26), dp(52), bp);
            cv.drawLine(dp(26), h - dp(40), w - dp(26), h - dp(40), bp);
            // bottom page number — dimmed in immersive mode
            hp.setTextAlign(Paint.Align.CENTER); hp.setTextSize(13f * dn);
            // Dimmed to alpha 120 of 255 in full-screen, then reset so later drawing is
            // unaffected.
            hp.setAlpha(full ? 120 : 255);
            cv.drawText(MushafData.ar(pg), w / 2f, h - dp(22), hp);
            hp.setAlpha(255);
            // ribbon marking a bookmarked page, top right of the band
            if (mk) {
                Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
                cp.setColor(0xFFB5462F);
                Path rb = new Path();
                // A ribbon 16dp wide and 52dp tall with a 10dp V notch at the bottom, its left
                // edge 56dp from the right.
                float rx = w - dp(56), ry = dp(14), rw = dp(16), rh = dp(52);
                rb.moveTo(rx, ry); rb.lineTo(rx + rw, ry);
                rb.lineTo(rx + rw, ry + rh); rb.lineTo(rx + rw / 2, ry + rh - dp(10));
                rb.lineTo(rx, ry + rh); rb.close();
                cv.drawPath(rb, cp);
            }

            cv.save();
            // Centers the text between the paddings and never places it above PADT; the tap code
            // computes the same offset.
            cv.translate(PADX, PADT + Math.max(0f, (h - PADT - PADB - lay.getHeight()) / 2f));
            lay.draw(cv); cv.restore();
        }

        /**
         * A tap means the finger moved less than 10dp in both directions between down and up.
         */
        @Override public boolean onTouchEvent(MotionEvent ev) {
            // Horizontal swipes are handled by MushafActivity.dispatchTouchEvent
            // (→ next/prev page). A tap on an ayah opens that ayah's dialog;
            // any other tap toggles full-screen mode.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = ev.getX(); touchY = ev.getY(); return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && Math.abs(ev.getX() - touchX) < dp(10)
                    && Math.abs(ev.getY() - touchY) < dp(10)) {
                if (lay != null) {
                    // This top offset must stay the same as onDraw's, or taps would map to the
                    // wrong line.
                    float top = PADT + Math.max(0f, (getHeight() - PADT - PADB - lay.getHeight()) / 2f);
                    float y = ev.getY() - top, x = ev.getX() - PADX;
                    if (y >= 0 && y <= lay.getHeight() && x >= 0 && x <= lay.getWidth()) {
                        // Converts the tap into a character offset, then searches the ayah ranges
                        // one by one.
                        int line = lay.getLineForVertical((int) y);
                        int off = lay.getOffsetForHorizontal(line, x);
                        for (int[] r : ranges)
                            if (off >= r[0] && off < r[1]) { ayahDialog(r[2]); return true; }
                    }
                }
                // tap outside any ayah (empty band / between lines): toggle full-screen
                setFull(!full);
            }
            // Always returns true so the view keeps receiving the rest of each touch sequence.
            return true;
        }
    }
}
