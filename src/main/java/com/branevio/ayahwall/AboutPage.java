/*
 * Builds the scrollable About page from the host activity's view helpers. It stacks four cards: an
 * intro card with two link buttons, an app card with a feature list and an update check, a support
 * card, and a policy card. The policy card is rendered from a markdown-like asset, and its license
 * section can be collapsed. A long press on the version line opens a dialog with the last recorded
 * crash, which can be cleared from there.
 */
package com.branevio.ayahwall;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// صفحة "عن" — الأستاذ، المزايا، التحديث، دعم التطبيق، السياسات، وآخر خطأ مسجّل.
public class AboutPage {
    final MainActivity a;
    public AboutPage(MainActivity act) { this.a = act; }

    /**
     * Sections are added to root top to bottom, but the view returned is sc, the ScrollView built
     * from root.
     */
    View build() {
        LinearLayout root = new LinearLayout(a);
        ScrollView sc = a.scroll(root);

        // بطاقة الأستاذ
        root.addView(a.section("عن حسام الراشدي"));
        final LinearLayout t = a.card();
        t.addView(a.text("الأستاذ حسام الراشدي", 18, a.TXT, true));
        TextView b1 = a.text("مالك ومشرف تطبيق «نور الراشدي» ومنصة الراشدي التعليمية، المتخصصة في تدريس اللغة العربية: النحو والصرف والبلاغة والأدب والنصوص والتعبير والقراءة، وبرامج التأسيس لطلاب مصر في المراحل الابتدائية والإعدادية والثانوية.", 14, a.TXT, false);
        b1.setLineSpacing(0, 1.3f); b1.setPadding(0, a.dp(8), 0, a.dp(6)); t.addView(b1);
        TextView b2 = a.text("المنصة فيها حصص مباشرة، بنك أسئلة وامتحانات إلكترونية، وألعاب نحو ولغة، وبتشتغل على الويب والأندرويد والآيفون وويندوز.", 13, a.SUB, false);
        b2.setLineSpacing(0, 1.25f); b2.setPadding(0, 0, 0, a.dp(12)); t.addView(b2);
        Button btn = a.button("زيارة منصة الراشدي التعليمية", true);
        // Both link buttons span the card width at a fixed 46dp height; the second one gets an 8dp
        // top margin instead.
        t.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(46)));
        btn.setOnClickListener(v -> open("https://rashidi.example"));
        Button wa = a.button("تواصل معنا على واتساب", false);
        LinearLayout.LayoutParams waLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(46));
        waLp.topMargin = a.dp(8); t.addView(wa, waLp);
        wa.setOnClickListener(v -> open("https://wa.me/200000000000"));
        root.addView(t);

        // عن التطبيق + المزايا
        root.addView(a.section("عن التطبيق"));
        final LinearLayout ab = a.card();
        TextView about = a.text("نور الراشدي  •  الإصدار " + a.verName(), 16, a.TXT, true);
        // Returning true consumes the long press, so this hidden entry to the crash dialog
        // triggers no other long-click handling.
        about.setOnLongClickListener(v -> { showCrash(a); return true; });
        ab.addView(about);
        String[] feats = {
            "خلفية وشاشة قفل بآيات من القرآن كله (٦٢٣٦ آية) بتتغيّر هادي.",
            "ودجات للشاشة الرئيسية بأحجام مختلفة وألوان، وبتتبدّل لوحدها بهدوء.",
            "مواعيد الصلاة والقبلة والأذان على موبايلك.",
            "تذكرة اختيارية بعد فتح الموبايل: ذكر أو صلاة على النبي أو آية أو حديث أو بسملة، وممكن تتنطق بصوت هادي.",
            "كل حاجة من غير حسابات ومن غير إنترنت (غير التحديث لو طلبته)."
        };
        for (String f : feats) {
            TextView tt = a.text("•  " + f, 13, a.SUB, false);
            tt.setLineSpacing(0, 1.25f); tt.setPadding(0, a.dp(6), 0, 0); ab.addView(tt);
        }
        final TextView upd = a.text("شوف فيه تحديث؟", 14, a.ACC, true);
        upd.setGravity(Gravity.CENTER); upd.setPadding(0, a.dp(16), 0, 0); ab.addView(upd);
        // The label doubles as a status line: it shows a searching message at once, and the
        // callback then replaces it with the result.
        upd.setOnClickListener(v -> {
            upd.setText("بيدوّر...");
            Updater.check(a, true, (info, err) -> {
                // A non-null info means an update exists; otherwise err, when present, is shown
                // with a retry hint, and a null err means the app is current.
                if (info != null) { a.showUpdate(info); upd.setText("فيه تحديث جديد في أول تبويب الخلفية"); }
                else upd.setText(err != null ? (err + ". حاول تاني") : "أنت على آخر إصدار ✓");
            });
        });
        root.addView(ab);

        // ادعم التطبيق
        root.addView(a.section("ادعم التطبيق"));
        root.addView(Support.card(a));

        // السياسات والشروط — تتعرض من ملف assets/privacy.md
        root.addView(a.section("السياسات والشروط"));
        LinearLayout pol = a.card();
        // If the asset can't be read this is "", which yields one blank line that is skipped,
        // leaving the policy card empty.
        String md = readAsset("privacy.md");
        // cur is the container that receives each following line; once the license heading is
        // seen, cur and inLicense stay switched for the rest of the file.
        LinearLayout cur = pol; boolean inLicense = false;
        for (String line : md.split("\n")) {
            // Blank lines and top-level "# " titles are dropped; "## " lines pass here because
            // their second character is '#'.
            String s = line.trim(); if (s.isEmpty() || s.startsWith("# ")) continue;
            if (s.startsWith("## ")) {
                String title = s.substring(3);
                // Only an exact title match makes the collapsible box; any other "## " heading
                // becomes a plain heading in cur.
                if (title.equals("حقوق وتراخيص")) {
                    inLicense = true;
                    // The box starts hidden, and clicking the heading flips its visibility and
                    // swaps the arrow glyph.
                    final LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
                    box.setVisibility(View.GONE);
                    final TextView head = a.text("▸  " + title, 15, a.dark ? 0xFF9DBE7A : 0xFF3E5A2C, true);
                    head.setPadding(0, a.dp(18), 0, a.dp(4));
                    head.setOnClickListener(v -> {
                        boolean open = box.getVisibility() == View.GONE;
                        box.setVisibility(open ? View.VISIBLE : View.GONE);
                        head.setText((open ? "▾  " : "▸  ") + "حقوق وتراخيص");
                    });
                    pol.addView(head); pol.addView(box); cur = box;
                } else {
                    TextView h = a.text(title, 15, a.dark ? 0xFF9DBE7A : 0xFF3E5A2C, true);
                    h.setPadding(0, a.dp(14), 0, a.dp(2)); cur.addView(h);
                }
            } else {
                // Example: "- item" becomes "•  item"; other lines are shown as they are.
                String body = s.startsWith("- ") ? ("•  " + s.substring(2)) : s;
                // License lines use 12sp text, other body text 13sp.
                TextView p = a.text(body, inLicense ? 12 : 13, a.SUB, false);
                p.setLineSpacing(0, 1.25f); p.setPadding(0, a.dp(5), 0, 0); cur.addView(p);
            }
        }
        root.addView(pol);

        return sc;
    }

    /**
     * Any failure to start the viewer, such as no app to handle the link, is swallowed silently.
     */
    void open(String url) { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} }

    /**
     * Reads the whole asset in 4096-byte chunks and decodes it as UTF-8; any exception makes it
     * return "".
     */
    String readAsset(String name) {
        try {
            try (InputStream in = a.getAssets().open(name)) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toString("UTF-8");
            }
        } catch (Exception e) { return ""; }
    }

    // إظهار آخر خطأ مسجّل في التطبيق — الضغط المطوّل على الإصدار يفتحها.
    void showCrash(MainActivity a) {
        // Null and empty both mean nothing is recorded, so a short info dialog is shown instead.
        String c = Crash.last(a);
        if (c == null || c.isEmpty()) {
            new AlertDialog.Builder(a).setTitle("مفيش أخطاء مسجّلة")
                .setMessage("آخر مرة اتقفل فيها التطبيق بشكل مفاجئ هتتسجل هنا.")
                .setPositiveButton("تمام", null).show();
            return;
        }
        // Small monospace, selectable text lets the trace be read and copied.
        TextView tv = new TextView(a); tv.setText(c); tv.setTextSize(10);
        tv.setTypeface(Typeface.MONOSPACE); tv.setTextIsSelectable(true);
        tv.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
        ScrollView sv = new ScrollView(a); sv.addView(tv);
        // The positive button clears the record through Crash.clear, while closing leaves it for
        // next time.
        new AlertDialog.Builder(a).setTitle("آخر خطأ").setView(sv)
            .setPositiveButton("امسح", (d, w) -> Crash.clear(a))
            .setNegativeButton("إغلاق", null).show();
    }
}
