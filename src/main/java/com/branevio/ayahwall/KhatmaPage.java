package com.branevio.ayahwall;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/** Tab 5: the khatma plan kept by Khatma, today's portion and the daily reminder. */
public class KhatmaPage {
    final MainActivity a;
    LinearLayout root;

    KhatmaPage(MainActivity a) { this.a = a; }

    View build() {
        root = new LinearLayout(a);
        ScrollView sv = a.scroll(root);
        MushafData.load(a);
        render();
        return sv;
    }

    void render() {
        root.removeAllViews();
        root.addView(a.text("الختمة", 26, a.TXT, true));
        TextView sub = a.text("وردك اليومي لحد ما تختم المصحف في الموعد", 13, a.SUB, false);
        sub.setPadding(0, a.dp(4), 0, a.dp(14));
        root.addView(sub);
        if (Khatma.end(a) == 0) {
            LinearLayout c = a.card();
            c.addView(a.text("مفيش ختمة شغّالة", 16, a.TXT, true));
            Button start = a.button("ابدأ ختمة", true);
            start.setOnClickListener(v -> plan());
            c.addView(start, params());
            root.addView(c);
            return;
        }
        int total = MushafData.pages(), done = Khatma.done(a), portion = Khatma.portion(a);
        boolean marked = Khatma.markedToday(a);
        LinearLayout c = a.card();
        c.addView(a.text("التقدّم: " + MushafData.ar(done) + " صفحة من " + MushafData.ar(total)
                + " (" + MushafData.ar(done * 100 / total) + "٪)", 16, a.TXT, true));
        c.addView(a.text("باقي " + MushafData.ar(Khatma.daysLeft(a)) + " يوم", 13, a.SUB, false));
        String today = done >= total ? "ختمت المصحف. تقبّل الله منك."
                : marked ? "خلّصت ورد النهارده، جزاك الله خيراً."
                : "ورد النهارده: " + MushafData.ar(portion) + " صفحة، من صفحة " + MushafData.ar(done + 1)
                  + " إلى " + MushafData.ar(Math.min(total, done + portion));
        TextView t = a.text(today, 15, a.ACC, true);
        t.setPadding(0, a.dp(10), 0, 0);
        c.addView(t);
        if (!marked && done < total) {
            Button mark = a.button("تمّ ورد النهارده", true);
            mark.setOnClickListener(v -> { Khatma.markDone(a, portion); render(); });
            c.addView(mark, params());
        }
        Button open = a.button("افتح المصحف عند الورد", false);
        open.setOnClickListener(v -> a.startActivity(new Intent(a, MushafActivity.class)
                .putExtra("page", Math.min(total, Khatma.done(a) + 1))));
        c.addView(open, params());
        root.addView(c);

        root.addView(a.section("التذكير"));
        LinearLayout r = a.card();
        r.addView(a.sw("تذكير هادي مرة في اليوم لو لسه ما قريتش", Khatma.remind(a), (b, on) -> Khatma.setRemind(a, on)));
        int min = Khatma.remindMin(a);
        Button time = a.button("الساعة " + MainActivity.hhmm(min), false);
        time.setOnClickListener(v -> new TimePickerDialog(a, (p, h, m) -> { Khatma.setRemindMin(a, h * 60 + m); render(); },
                min / 60, min % 60, false).show());
        r.addView(time, params());
        root.addView(r);

        root.addView(a.section("الخطة"));
        LinearLayout p = a.card();
        Button again = a.button("ابدأ من الأول", false);
        again.setOnClickListener(v -> { Khatma.setDone(a, 0); render(); });
        p.addView(again, params());
        Button change = a.button("غيّر الهدف", false);
        change.setOnClickListener(v -> plan());
        p.addView(change, params());
        Button cancel = a.button("إلغاء الختمة", false);
        cancel.setOnClickListener(v -> { Khatma.clear(a); render(); });
        p.addView(cancel, params());
        root.addView(p);
    }

    LinearLayout.LayoutParams params() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, a.dp(46));
        lp.topMargin = a.dp(10);
        return lp;
    }

    /** A plan of 30, 60 or 90 days, or up to a chosen date, as the Mushaf's own dialog offers. */
    void plan() {
        new AlertDialog.Builder(a).setTitle("عايز تختم في قد إيه؟")
            .setItems(new String[]{"٣٠ يوم", "٦٠ يوم", "٩٠ يوم", "تاريخ معيّن"}, (d, w) -> {
                if (w < 3) { Khatma.start(a, new int[]{30, 60, 90}[w]); render(); return; }
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 30);
                new DatePickerDialog(a, (pk, y, m, day) -> {
                    Calendar t = Calendar.getInstance();
                    t.set(y, m, day, 23, 59, 0);
                    long days = Math.floorDiv(t.getTimeInMillis() - System.currentTimeMillis(), 86400000L) + 1;
                    if (days < 1) { Toast.makeText(a, "اختار تاريخ جاي", Toast.LENGTH_SHORT).show(); return; }
                    Khatma.start(a, (int) days);
                    render();
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }).show();
    }
}
