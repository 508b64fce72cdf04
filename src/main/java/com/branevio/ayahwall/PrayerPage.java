/*
 * Builds the prayer screen inside a MainActivity as one scrollable column. It holds a next-prayer
 * header, today's times, alert switches, sound choice and preview, location, calculation method,
 * per-prayer minute adjustments and a qibla compass. Settings are written through PPrefs. Each
 * change that moves prayer times goes through changed(), which reschedules alerts with
 * PrayerManager, refreshes the activity banner and redraws the page. build() must run first
 * because it creates root. fill() then clears and recreates every view, stop() and onResume()
 * pause and restart the compass and rescheduling, and tick() is fed countdown text from outside.
 */
package com.branevio.ayahwall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class PrayerPage {

    /**
     * Supplies every view factory, size conversion and colour used here, and receives permission
     * and file-picker results.
     */
    final MainActivity activity;
    LinearLayout root;
    /**
     * These fields are reassigned on every fill(), so tick() and updateExact() always write into
     * the views currently on screen; they stay null until the first fill().
     */
    TextView heroName, heroTime, heroCount, heroLabel, exactView, locView;
    /**
     * A new compass is created on each fill(); the previous one is stopped first by rebuild() or
     * stop().
     */
    QiblaView qibla;
    /**
     * Holds at most one preview player; it is released before a new preview, when playback
     * completes, and in stop().
     */
    MediaPlayer mp;
    /**
     * Set by stop() and cleared by onResume(); the location callback reads it to decide whether
     * the freshly built compass must be stopped again.
     */
    boolean stopped;

    PrayerPage(MainActivity a) {
        this.activity = a;
    }

    /**
     * root has to exist before fill() adds children to it, so this must be called before
     * rebuild(), changed() or fill().
     */
    View build() {
        root = new LinearLayout(activity);
        ScrollView sv = activity.scroll(root);
        fill();
        return sv;
    }

    /**
     * fill() replaces the qibla field with a new view, so the one being discarded is stopped here
     * while it is still reachable.
     */
    void rebuild() {
        if (qibla != null) qibla.stop();
        fill();
    }

    void stop() {
        stopped = true;
        if (qibla != null) qibla.stop();
        if (mp != null) {
            // A failing release is swallowed so that mp is still cleared and stop() completes.
            try {
                mp.release();
            } catch (Exception ignored) {
            }
            mp = null;
        }
    }

    /**
     * Removing all children first makes every call a full redraw from current preferences, which
     * is how dialogs and buttons show their new values.
     */
    void fill() {
        root.removeAllViews();

        root.addView(activity.text("مواقيت الصلاة", 24, activity.TXT, true));
        TextView sub = activity.text("بتتحسب على الموبايل من غير إنترنت", 13, activity.SUB, false);
        sub.setPadding(0, activity.dp(4), 0, activity.dp(14));
        root.addView(sub);

        // t holds today's six times (day offset 0); nx is the next alert and may be null, in which
        // case the header shows a dash and no time.
        long[] t = PrayerManager.dayMillis(activity, 0);
        PrayerManager.Next nx = PrayerManager.next(activity, false);

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(activity.dp(20), activity.dp(26), activity.dp(20), activity.dp(26));
        hero.setBackground(activity.round(activity.ACC, 30, 0, 0));
        heroLabel = activity.text("الصلاة الجاية", 13, 0xCCFFFFFF, false);
        heroName = activity.text(nx != null ? PPrefs.PRAYERS[nx.prayer] : "-", 34, 0xFFFFFFFF, true);
        heroCount = activity.text("", 30, 0xFFE8D9A8, true);
        heroCount.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        heroTime = activity.text(nx != null ? PrayerManager.fmt(nx.at) : "", 14, 0xCCFFFFFF, false);
        hero.addView(heroLabel);
        hero.addView(heroName);
        hero.addView(heroCount);
        hero.addView(heroTime);
        root.addView(hero);

        LinearLayout tc = activity.card();
        tc.addView(activity.text(PPrefs.locationName(activity) + "  •  "
                + PrayerCalc.METHODS[PPrefs.method(activity)], 12, activity.SUB, false));
        long now = System.currentTimeMillis();
        // The table has six rows while alerts cover five prayers; PRAYER_IDX maps an alert to its
        // row and row 1 is never highlighted. The time must also equal today's entry: after the
        // last prayer nx.at is tomorrow's, so it differs from t[0] and no row is highlighted.
        for (int i = 0; i < 6; i++) {
            boolean isNext = nx != null && i != 1
                    && PPrefs.PRAYER_IDX[nx.prayer] == i && nx.at == t[i];
            // A time of zero or less counts as missing; it is shown as a dash and is never dimmed
            // as past.
            boolean past = t[i] > 0 && t[i] < now;
            int col = isNext ? 0xFFFFFFFF : past ? activity.SUB : activity.TXT;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
            if (isNext) row.setBackground(activity.round(activity.ACC, 16, 0, 0));
            // Zero width with weight 1 makes the name take the free space, which pushes the time
            // to the row's end.
            row.addView(activity.text(PrayerCalc.NAMES[i], 17, col, isNext),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(activity.text(t[i] > 0 ? PrayerManager.fmt(t[i]) : "-", 17, col, isNext));
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
            rl.topMargin = activity.dp(6);
            tc.addView(row, rl);
        }
        LinearLayout.LayoutParams tcl = new LinearLayout.LayoutParams(-1, -2);
        tcl.topMargin = activity.dp(14);
        root.addView(tc, tcl);

        SalahAdhkar.addTo(activity, root);

        root.addView(activity.section("التنبيهات"));
        LinearLayout ac = activity.card();
        Switch master = sw("تنبيه بوقت الصلاة", PPrefs.on(activity));
        // Turning alerts on also asks for notification and exact-alarm permission; channels and
        // schedule run on both on and off so that alarms follow the new setting.
        master.setOnCheckedChangeListener((b, on) -> {
            PPrefs.setOn(activity, on);
            if (on) {
                activity.askNotif();
                askExact();
            }
            PrayerManager.channels(activity);
            PrayerManager.schedule(activity);
            activity.updateBanner();
        });
        ac.addView(master);
        // kk is a final copy of the loop index so each lambda stores its own prayer's flag.
        for (int k = 0; k < 5; k++) {
            final int kk = k;
            Switch s = sw(PPrefs.PRAYERS[k], PPrefs.prayerOn(activity, k));
            s.setPadding(activity.dp(14), activity.dp(6), 0, 0);
            s.setOnCheckedChangeListener((b, on) -> {
                PPrefs.setPrayerOn(activity, kk, on);
                PrayerManager.schedule(activity);
            });
            ac.addView(s);
        }
        exactView = activity.text("", 12, activity.SUB, false);
        exactView.setPadding(0, activity.dp(10), 0, 0);
        ac.addView(exactView);
        updateExact();
        // Tapping the status line opens the exact-alarm settings; on return, onResume() calls
        // updateExact() to refresh the text.
        exactView.setOnClickListener(v -> askExact());

        // زر إبقاء التنبيه شغّال بعد السحب
        Button keep = activity.button("خلّي التنبيه شغّال بعد سحب التطبيق", false);
        LinearLayout.LayoutParams kl = new LinearLayout.LayoutParams(-1, activity.dp(46));
        kl.topMargin = activity.dp(10);
        ac.addView(keep, kl);
        // Only switches the activity to tab 0; nothing is stored here.
        keep.setOnClickListener(v -> activity.showTab(0));
        root.addView(ac);

        // الأصوات
        root.addView(activity.section("الأصوات"));
        LinearLayout sc = activity.card();
        soundRow(sc, "صوت الفجر", true);
        soundRow(sc, "باقي الصلوات", false);

        Button pick = activity.button("أضف ملف صوت من عندي", false);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, activity.dp(48));
        pl.topMargin = activity.dp(14);
        sc.addView(pick, pl);
        // The chosen file comes back to the activity under request code 12; the catch covers
        // devices with no app able to handle the chooser.
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
            try {
                activity.startActivityForResult(Intent.createChooser(i, "اختار ملف الأذان"), 12);
            } catch (Exception e) {
                Toast.makeText(activity, "مفيش تطبيق ملفات متاح", Toast.LENGTH_SHORT).show();
            }
        });
        TextView sn = activity.text("٧ أصوات أذان وتنبيه هادي. لو غيّرت الصوت، الجديد بيشتغل من التنبيه الجاي.",
                12, activity.SUB, false);
        sn.setLineSpacing(0, 1.25f);
        sn.setPadding(0, activity.dp(10), 0, 0);
        sc.addView(sn);

        // تجربة تنبيه حقيقي بعد دقيقة
        TextView ts = activity.text("جرّبه بنفسك: بيتظبط كتنبيه حقيقي بعد دقيقة، اقفل التطبيق واسحبه من قائمة التطبيقات المفتوحة واستنى.",
                12, activity.SUB, false);
        ts.setLineSpacing(0, 1.25f);
        ts.setPadding(0, activity.dp(6), 0, activity.dp(8));
        sc.addView(ts);

        Button test = activity.button("اختبر الأذان بعد دقيقة", false);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, activity.dp(48));
        tl.topMargin = activity.dp(2);
        sc.addView(test, tl);
        test.setOnClickListener(v -> {
            PrayerManager.testIn(activity, 60);
            // The shown time is computed separately from now plus 60000 ms, so it can differ by a
            // moment from what testIn stored.
            ts.setText("اتظبط على " + PrayerManager.fmt(System.currentTimeMillis() + 60000)
                    + ". اقفل التطبيق واسحبه من المفتوحة دلوقتي، هيشتغل لوحده.");
            Toast.makeText(activity, "التجربة بعد دقيقة", Toast.LENGTH_SHORT).show();
        });
        root.addView(sc);

        // الموقع
        root.addView(activity.section("الموقع"));
        LinearLayout lc = activity.card();
        locView = activity.text(PPrefs.locationName(activity), 15, activity.TXT, true);
        lc.addView(locView);
        LinearLayout lr = new LinearLayout(activity);
        lr.setPadding(0, activity.dp(10), 0, 0);
        // The second argument is true for exactly one of the two buttons: "use my location" when
        // city is negative (GPS mode), "choose city" otherwise.
        Button gps = activity.button("استخدم موقعي", PPrefs.city(activity) < 0);
        Button man = activity.button("اختار مدينة", PPrefs.city(activity) >= 0);
        LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, activity.dp(46), 1);
        l1.setMarginEnd(activity.dp(8));
        lr.addView(gps, l1);
        lr.addView(man, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
        lc.addView(lr);
        TextView ln = activity.text("التطبيق بيحدّث موقعك لما تفتحه، والمواقيت بتتحسب على موبايلك.",
                12, activity.SUB, false);
        ln.setPadding(0, activity.dp(8), 0, 0);
        lc.addView(ln);
        root.addView(lc);
        gps.setOnClickListener(v -> {
            // City is set to -1 before asking for a fix, so the stored mode is GPS even if the fix
            // never arrives.
            PPrefs.setCity(activity, -1);
            requestFix();
        });
        man.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("اختار المدينة")
                .setItems(Cities.NAMES, (d, w) -> {
                    // w is the index into Cities.NAMES, stored as the city and followed by a full
                    // reschedule and redraw.
                    PPrefs.setCity(activity, w);
                    changed();
                })
                .show());

        // الطريقة
        root.addView(activity.section("طريقة الحساب"));
        LinearLayout mc = activity.card();
        Button mb = activity.button(PrayerCalc.METHODS[PPrefs.method(activity)], false);
        mc.addView(mb, new LinearLayout.LayoutParams(-1, activity.dp(46)));
        mb.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("طريقة الحساب")
                .setItems(PrayerCalc.METHODS, (d, w) -> {
                    PPrefs.setMethod(activity, w);
                    changed();
                })
                .show());
        LinearLayout asrRow = new LinearLayout(activity);
        asrRow.setPadding(0, activity.dp(10), 0, 0);
        mc.addView(asrRow);
        // The Asr choice is passed as an index into PPrefs.ASR and handled the same way as the
        // other setting changes.
        activity.chips(asrRow, PPrefs.ASR, PPrefs.asr(activity), w -> {
            PPrefs.setAsr(activity, w);
            changed();
        });
        TextView mn = activity.text("الافتراضي: الهيئة المصرية العامة للمساحة.", 12, activity.SUB, false);
        mn.setPadding(0, activity.dp(8), 0, 0);
        mc.addView(mn);
        root.addView(mc);

        // تعديل دقيق بالدقايق
        root.addView(activity.section("تعديل بالدقايق"));
        LinearLayout jc = activity.card();
        // Six adjustment rows, matching the six rows of the times table.
        for (int i = 0; i < 6; i++) {
            final int ii = i;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, activity.dp(4), 0, activity.dp(4));
            row.addView(activity.text(PrayerCalc.NAMES[i], 15, activity.TXT, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView val = activity.text(adjLabel(PPrefs.adj(activity, i)), 15, activity.TXT, true);
            val.setGravity(Gravity.CENTER);
            Button minus = activity.button("\u2212", false);
            Button plus = activity.button("+", false);
            row.addView(minus, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(44)));
            row.addView(val, new LinearLayout.LayoutParams(activity.dp(64), -2));
            row.addView(plus, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(44)));
            minus.setOnClickListener(v -> {
                // Adjustments are clamped to -30..30; at -30 a tap on minus stores -30 again and
                // still reschedules and redraws.
                PPrefs.setAdj(activity, ii, Math.max(-30, PPrefs.adj(activity, ii) - 1));
                val.setText(adjLabel(PPrefs.adj(activity, ii)));
                changed();
            });
            plus.setOnClickListener(v -> {
                PPrefs.setAdj(activity, ii, Math.min(30, PPrefs.adj(activity, ii) + 1));
                val.setText(adjLabel(PPrefs.adj(activity, ii)));
                changed();
            });
            jc.addView(row);
        }
        root.addView(jc);

        // القبلة
        root.addView(activity.section("القبلة"));
        LinearLayout qc = activity.card();
        qc.setGravity(Gravity.CENTER_HORIZONTAL);
        double[] ll = PPrefs.location(activity);
        // ll holds latitude then longitude; the bearing is rounded to whole degrees.
        qc.addView(activity.text("اتجاه القبلة: " + Math.round(PrayerCalc.qibla(ll[0], ll[1]))
                + "° من الشمال", 15, activity.TXT, true));
        qibla = new QiblaView(activity, activity.TXT, activity.ACC);
        // The result of start() decides whether the compass, its status line and the vibration
        // switch are added or only a text note.
        boolean ok = qibla.start();
        if (ok) {
            qc.addView(qibla, new LinearLayout.LayoutParams(activity.dp(240), activity.dp(240)));
            // سطر حالة تحت البوصلة
            TextView qs = activity.text("ثبّت الموبايل أفقي لحظة...", 15, activity.TXT, true);
            qs.setGravity(Gravity.CENTER);
            qs.setPadding(0, activity.dp(8), 0, activity.dp(4));
            qc.addView(qs);
            // The compass receives this label so it can write its own status into it.
            qibla.setStatus(qs);
            qc.addView(activity.text("لف الموبايل لحد ما السهم يبقى أخضر. امسك الموبايل أفقي وابعد عن المعادن والمغناطيس.",
                    12, activity.SUB, false));

            // اهتزاز لما تبقى على القبلة
            Switch bz = sw("اهتزاز لما تبقى على القبلة", QiblaView.buzzOn(activity));
            bz.setOnCheckedChangeListener((v, on) -> QiblaView.setBuzz(activity, on));
            qc.addView(bz);
        } else {
            qc.addView(activity.text("الموبايل مفيهوش حساس بوصلة. اتجاه القبلة بالدرجات فوق من الشمال الحقيقي.",
                    12, activity.SUB, false));
        }
        root.addView(qc);
    }

    /**
     * Positive values get an explicit plus: 5 gives "+5 د", -3 gives "-3 د" and 0 gives "0 د".
     */
    String adjLabel(int v) {
        return (v > 0 ? "+" : "") + v + " د";
    }

    Switch sw(String label, boolean on) {
        Switch s = new Switch(activity);
        s.setText(label);
        s.setTextColor(activity.TXT);
        s.setTextSize(15);
        s.setTypeface(Fonts.get(activity, 0));
        // The checked state is set before the caller attaches its listener, so the initial value
        // does not fire a change.
        s.setChecked(on);
        return s;
    }

    /**
     * One row per sound setting. The fajr flag chooses whether the Fajr or the other-prayers
     * preference is read and written, by the change dialog and the play button alike.
     */
    void soundRow(LinearLayout parent, String label, boolean fajr) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(8), 0, activity.dp(4));
        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.addView(activity.text(label, 12, activity.SUB, false));
        int cur = fajr ? PPrefs.fajrSound(activity) : PPrefs.otherSound(activity);
        TextView name = activity.text(PPrefs.SOUNDS[cur], 15, activity.TXT, true);
        name.setPadding(0, activity.dp(2), 0, 0);
        mid.addView(name);
        row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));

        Button ch = activity.button("تغيير", false);
        Button pl = activity.button("▶", false);
        row.addView(ch, new LinearLayout.LayoutParams(activity.dp(76), activity.dp(44)));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(activity.dp(52), activity.dp(44));
        plp.setMarginStart(activity.dp(8));
        row.addView(pl, plp);
        parent.addView(row);

        ch.setOnClickListener(v -> {
            AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(label);
            // The current choice is read when the dialog opens, not when the row was built.
            b.setSingleChoiceItems(PPrefs.SOUNDS, fajr ? PPrefs.fajrSound(activity) : PPrefs.otherSound(activity),
                    (d, w) -> {
                        // Choice CUSTOM is the user's own file. If the file doesn't exist yet, the
                        // choice is refused and the dialog stays open, so the stored sound never
                        // points at a missing file.
                        if (w == PPrefs.CUSTOM && !PPrefs.customFile(activity).exists()) {
                            Toast.makeText(activity, "أضف ملف صوت الأول", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (fajr) PPrefs.setFajrSound(activity, w);
                        else PPrefs.setOtherSound(activity, w);
                        d.dismiss();
                        // rebuild() redraws the row so it shows the new sound name; alerts are not
                        // rescheduled here.
                        rebuild();
                    });
            b.show();
        });
        pl.setOnClickListener(v -> preview(fajr ? PPrefs.fajrSound(activity) : PPrefs.otherSound(activity)));
    }

    /** سماع المعاينة بس، بدون ما يترسم طلقة أذان حقيقية. */
    void preview(int sound) {
        try {
            // The old player is released first so two previews never play at once.
            if (mp != null) {
                mp.release();
                mp = null;
            }
            // A sound whose key is empty has nothing to preview, so only a toast is shown.
            if (sound != PPrefs.CUSTOM && PPrefs.SOUND_KEYS[sound].isEmpty()) {
                Toast.makeText(activity, "ده صوت إشعار الموبايل الافتراضي", Toast.LENGTH_SHORT).show();
                return;
            }
            // A custom sound is read from its file path and prepared synchronously; a bundled
            // sound is looked up by name among raw resources.
            if (sound == PPrefs.CUSTOM) {
                mp = new MediaPlayer();
                mp.setDataSource(PPrefs.customFile(activity).getAbsolutePath());
                mp.prepare();
            } else {
                int id = activity.getResources().getIdentifier(
                        PPrefs.SOUND_KEYS[sound], "raw", activity.getPackageName());
                // MediaPlayer.create returns null when it fails, so the next call throws and the
                // catch shows the failure toast.
                mp = MediaPlayer.create(activity, id);
            }
            // The player frees itself on completion and clears the field so stop() does not
            // release it a second time.
            mp.setOnCompletionListener(m -> {
                m.release();
                mp = null;
            });
            mp.start();
            Toast.makeText(activity, "بيشتغل... اضغط ▶ تاني لإعادة التشغيل", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "تعذّر تشغيل الصوت", Toast.LENGTH_SHORT).show();
        }
    }

    /** بيحدّث العدّاد والصلاة الجاية. */
    void tick(PrayerManager.Next next, long secs, String left) {
        // Calls that come before the first fill() are ignored; next must be non-null.
        if (heroCount == null) return;
        heroCount.setText(left);
        heroName.setText(PPrefs.PRAYERS[next.prayer]);
        heroTime.setText(PrayerManager.fmt(next.at));
    }

    void changed() {
        // Order is schedule, banner, then redraw, so the redrawn page reads the same preferences
        // the alarms were built from.
        PrayerManager.schedule(activity);
        activity.updateBanner();
        rebuild();
    }

    // ---------- التنبيه الدقيق ----------

    void updateExact() {
        // Nothing to update until fill() has created the status line.
        if (exactView == null) return;
        boolean ok = PrayerManager.canExact(activity);
        exactView.setText(ok
                ? "✓ التنبيهات بتيجي في وقتها بالظبط"
                : "⚠ اضغط هنا واسمح بالتنبيهات في وقتها عشان الأذان يجي بالظبط");
        // Green when exact alarms are allowed, orange when they are not.
        exactView.setTextColor(ok ? 0xFF2F8F5B : 0xFFC77A1E);
    }

    void askExact() {
        // Below API 31 no permission is needed; when one is needed and missing, the system screen
        // for this package is opened, and a failure to open it is ignored.
        if (Build.VERSION.SDK_INT < 31 || PrayerManager.canExact(activity)) return;
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {
        }
    }

    void onResume() {
        // Clearing stopped lets later location fixes keep their new compass running.
        stopped = false;
        updateExact();
        // بنعيد الجدولة مع كل رجعة للتطبيق
        PrayerManager.schedule(activity);
        if (qibla != null) qibla.start();
    }

    // ---------- الموقع ----------

    void requestFix() {
        // Asks only when neither coarse nor fine location is granted; the answer arrives at the
        // activity under request code 7, so fix() does not run from here in that case.
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            }, 7);
            return;
        }
        fix();
    }

    @SuppressLint("MissingPermission")
    void fix() {
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // أحدث موقع معروف من أي مزود متاح
            Location best = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                // Keeps whichever cached location has the latest timestamp across all enabled
                // providers.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) {
                PPrefs.setGps(activity, best.getLatitude(), best.getLongitude());
                // Applying the cached position reschedules and redraws right away, before any
                // fresh fix arrives.
                changed();
            } else {
                Toast.makeText(activity, "بدوّر على موقعك...", Toast.LENGTH_SHORT).show();
            }
            // وطلب تحديث من كل المزودات المتاحة غير passive
            for (String p : lm.getProviders(true)) {
                // The passive provider only relays fixes obtained by the others, so it is not
                // asked directly.
                if (p.equals(LocationManager.PASSIVE_PROVIDER)) continue;
                lm.requestSingleUpdate(p, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location l) {
                        PPrefs.setGps(activity, l.getLatitude(), l.getLongitude());
                        // A fix that comes after the page stopped still rebuilds it, but its new
                        // compass waits for onResume().
                        activity.runOnUiThread(() -> { changed(); if (stopped) qibla.stop(); });
                    }

                    @Override
                    public void onStatusChanged(String s, int t, Bundle b) {
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                    }
                }, activity.getMainLooper());
            }
            // With no cached location and no enabled provider, the page falls back to city index 0
            // and redraws.
            if (best == null && lm.getProviders(true).isEmpty()) {
                Toast.makeText(activity, "فعّل الموقع من إعدادات الموبايل أو اختار مدينة",
                        Toast.LENGTH_LONG).show();
                PPrefs.setCity(activity, 0);
                rebuild();
            }
        } catch (Exception e) {
            // Any failure here, for example a permission withdrawn before the call, ends with this
            // message instead of a fix.
            Toast.makeText(activity, "تعذّر تحديد الموقع، اختار مدينة", Toast.LENGTH_LONG).show();
        }
    }
}
