package com.branevio.ayahwall;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Tab 0: every wallpaper setting that Applier reads, apply now, the automatic and lock/unlock changes. */
public class WallpaperPage {
    /** Activity request code of the picked photo. */
    static final int PHOTO = 13;

    final MainActivity a;
    LinearLayout root, sourceBox;

    WallpaperPage(MainActivity a) { this.a = a; }

    View build() {
        root = new LinearLayout(a);
        ScrollView sv = a.scroll(root);
        if (a.update != null) root.addView(banner(a.update));
        root.addView(a.text("الخلفية", 26, a.TXT, true));
        TextView sub = a.text("آيات على الشاشة الرئيسية وشاشة القفل", 13, a.SUB, false);
        sub.setPadding(0, a.dp(4), 0, a.dp(14));
        root.addView(sub);

        Button apply = a.button("غيّر الخلفية دلوقتي", true);
        apply.setOnClickListener(v -> applyNow());
        root.addView(apply, new LinearLayout.LayoutParams(-1, a.dp(50)));

        root.addView(a.section("الشكل"));
        LinearLayout look = a.card();
        String[] themes = new String[Themes.ALL.length + 2];
        themes[0] = "حسب الوقت"; themes[1] = "عشوائي";
        for (int i = 0; i < Themes.ALL.length; i++) themes[i + 2] = Themes.ALL[i].name;
        LinearLayout themeRow = new LinearLayout(a);
        look.addView(themeRow);
        // -2 is by hour and -1 random, so chip k is theme k - 2
        a.chipsScroll(themeRow, themes, Prefs.theme(a) + 2, i -> { Prefs.setTheme(a, i - 2); Prefs.setPhotoOn(a, false); });
        look.addView(a.sw("صورة من عندي", Prefs.photoOn(a), (b, on) -> {
            Prefs.setPhotoOn(a, on);
            if (on && !Renderer.photoFile(a).exists()) pickPhoto();
        }));
        Button photo = a.button("اختار صورة", false);
        photo.setOnClickListener(v -> pickPhoto());
        look.addView(photo, new LinearLayout.LayoutParams(-1, a.dp(44)));
        look.addView(a.label("الخط"));
        look.addView(a.chipRow(Fonts.NAMES, Prefs.font(a), i -> Prefs.setFont(a, i)));
        look.addView(a.label("فين"));
        look.addView(a.chipRow(Prefs.TARGETS, Prefs.target(a), i -> Prefs.setTarget(a, i)));
        root.addView(look);

        root.addView(a.section("المحتوى"));
        LinearLayout src = a.card();
        src.addView(a.chipRow(Prefs.SOURCES, Prefs.source(a), i -> { Prefs.setSource(a, i); source(); }));
        sourceBox = new LinearLayout(a);
        sourceBox.setOrientation(LinearLayout.VERTICAL);
        src.addView(sourceBox);
        root.addView(src);
        source();

        root.addView(a.section("تغيير تلقائي"));
        LinearLayout auto = a.card();
        auto.addView(a.sw("غيّرها لوحدها كل فترة", Prefs.auto(a), (b, on) -> {
            Prefs.setAuto(a, on);
            if (on) Scheduler.schedule(a); else Scheduler.cancel(a);
        }));
        auto.addView(a.chipRow(Prefs.INTERVALS, Prefs.interval(a), i -> {
            Prefs.setInterval(a, i);
            if (Prefs.auto(a)) Scheduler.schedule(a);
        }));
        root.addView(auto);

        root.addView(a.section("مع القفل والفتح"));
        LinearLayout lock = a.card();
        lock.addView(a.sw("غيّرها مع القفل أو الفتح", Prefs.unlockOn(a), (b, on) -> {
            Prefs.setUnlockOn(a, on);
            a.syncService();
        }));
        lock.addView(a.chipRow(Prefs.UNLOCK_EVENTS, Prefs.unlockEvent(a), i -> Prefs.setUnlockEvent(a, i)));
        lock.addView(a.label("أقل فاصل بين تغييرين"));
        lock.addView(a.chipRow(Prefs.GAPS, Prefs.unlockGap(a), i -> Prefs.setUnlockGap(a, i)));
        root.addView(lock);

        root.addView(a.section("إشعار المواقيت"));
        LinearLayout shade = a.card();
        shade.addView(a.sw("الصلاة الجاية والوقت الفاضل في الشريط", Prefs.shadeOn(a), (b, on) -> {
            Prefs.setShadeOn(a, on);
            a.syncService();
        }));
        TextView note = a.text("الإشعار ده كمان بيخلّي التنبيهات شغّالة بعد سحب التطبيق.", 12, a.SUB, false);
        note.setPadding(0, a.dp(6), 0, 0);
        shade.addView(note);
        root.addView(shade);
        return sv;
    }

    /** What the chosen source needs: its own text, or the catalogue's category, pool and favourites. */
    void source() {
        sourceBox.removeAllViews();
        int s = Prefs.source(a);
        if (s == 2) {
            EditText et = new EditText(a);
            et.setText(Prefs.customText(a));
            et.setHint("اكتب النص اللي يظهر على الخلفية");
            et.setTextColor(a.TXT);
            et.setTypeface(a.font);
            et.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence t, int st, int c, int af) { }
                @Override public void onTextChanged(CharSequence t, int st, int b, int c) { }
                @Override public void afterTextChanged(Editable e) { Prefs.setCustomText(a, e.toString()); }
            });
            sourceBox.addView(et);
            return;
        }
        if (s == 3) return;
        if (s == 1) { favourites(); return; }
        sourceBox.addView(a.label("النوع"));
        String[] cats = new String[Ayat.CATS.length + 1];
        cats[0] = "الكل";
        System.arraycopy(Ayat.CATS, 0, cats, 1, Ayat.CATS.length);
        int cur = 0;
        for (int i = 0; i < Ayat.CATS.length; i++) if (Ayat.CATS[i].equals(Prefs.category(a))) cur = i + 1;
        sourceBox.addView(a.chipRow(cats, cur, i -> Prefs.setCategory(a, i == 0 ? "" : Ayat.CATS[i - 1])));
        sourceBox.addView(a.label("من فين"));
        TextView value = a.text("", 14, a.ACC, true);
        value.setGravity(Gravity.CENTER);
        value.setPadding(0, a.dp(8), 0, 0);
        sourceBox.addView(a.chipRow(Prefs.POOLS, Prefs.poolMode(a), i -> {
            Prefs.setPoolMode(a, i);
            if (i == 3 && Prefs.poolValue(a) > 30) Prefs.setPoolValue(a, 1);
            pool(value);
        }));
        sourceBox.addView(value);
        value.setOnClickListener(v -> choosePool(value));
        pool(value);
    }

    /** The surah or juz that the pool is drawn from; a tap changes it. */
    void pool(TextView value) {
        int m = Prefs.poolMode(a), v = Prefs.poolValue(a);
        String[] names = Ayat.surahNames(a);
        value.setVisibility(m >= 2 ? View.VISIBLE : View.GONE);
        if (m == 2) value.setText("سورة " + (names != null && v >= 1 && v <= 114 ? names[v - 1] : MushafData.ar(v)) + "  ▾");
        if (m == 3) value.setText("الجزء " + MushafData.ar(v) + "  ▾");
    }

    void choosePool(TextView value) {
        boolean surah = Prefs.poolMode(a) == 2;
        String[] items = surah ? Ayat.surahNames(a) : new String[30];
        if (items == null) return;
        if (!surah) for (int j = 0; j < 30; j++) items[j] = "الجزء " + MushafData.ar(j + 1);
        new AlertDialog.Builder(a).setItems(items, (d, w) -> { Prefs.setPoolValue(a, w + 1); pool(value); }).show();
    }

    /** The catalogue with a star each; starred ayat feed the favourites source. */
    void favourites() {
        List<Ayat.A> all = Ayat.all(a);
        for (Ayat.A y : all) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(6), 0, a.dp(6));
            TextView t = a.text(y.t, 14, a.TXT, false);
            t.setMaxLines(2);
            row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            Glyph star = new Glyph(a, Prefs.isFav(a, y.key()) ? Glyph.STAR_ON : Glyph.STAR, a.ACC);
            star.setOnClickListener(v -> {
                Prefs.toggleFav(a, y.key());
                star.setKind(Prefs.isFav(a, y.key()) ? Glyph.STAR_ON : Glyph.STAR);
            });
            row.addView(star, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
            sourceBox.addView(row);
        }
    }

    void pickPhoto() {
        try {
            a.startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "اختار صورة"), PHOTO);
        } catch (Exception e) {
            Toast.makeText(a, "مفيش تطبيق صور متاح", Toast.LENGTH_SHORT).show();
        }
    }

    void applyNow() {
        Toast.makeText(a, "جاري التطبيق...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String r;
            try { Applier.apply(a); r = "تم تغيير الخلفية"; }
            catch (Exception e) { r = "حصل خطأ: " + e.getMessage(); }
            final String msg = r;
            a.runOnUiThread(() -> Toast.makeText(a, msg, Toast.LENGTH_SHORT).show());
        }).start();
    }

    /** The newer version found by Updater: open its download address, or ignore that version. */
    View banner(Updater.Info info) {
        LinearLayout c = a.card();
        c.addView(a.text("فيه إصدار جديد " + info.version, 16, a.TXT, true));
        if (info.notes != null && !info.notes.isEmpty()) c.addView(a.text(info.notes, 13, a.SUB, false));
        LinearLayout row = new LinearLayout(a);
        row.setPadding(0, a.dp(10), 0, 0);
        Button open = a.button("نزّله", true);
        open.setOnClickListener(v -> {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url))); } catch (Exception ignored) { }
        });
        Button ignore = a.button("تجاهل الإصدار ده", false);
        ignore.setOnClickListener(v -> {
            Prefs.setUpdateIgnored(a, info.version);
            a.update = null;
            a.showTab(0);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, a.dp(44), 1);
        lp.setMarginEnd(a.dp(8));
        row.addView(open, lp);
        row.addView(ignore, new LinearLayout.LayoutParams(0, a.dp(44), 1));
        c.addView(row);
        return c;
    }
}
