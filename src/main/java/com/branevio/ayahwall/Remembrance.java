/*
 * Picks a random reminder card from the categories enabled in a Prefs bitmask and shows it as a
 * window overlay at the top of the screen, or as a silent high-importance notification when the
 * overlay cannot be added. Card text comes from lists loaded once from remember.json, from
 * Ayat.all, from Adhkar.shortOne, or from the BASMALA constant. show checks the on switch and the
 * minimum gap, stores the time, posts the display to the main-thread handler H, then calls
 * Speaker.speak. The static field current holds the shown overlay and is shared by showOverlay,
 * dismiss and the delayed auto-dismiss.
 */
package com.branevio.ayahwall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reminder cards (salawat, ayah, hadith, dhikr, basmala) shown as a top overlay,
 * or as a silent notification when the overlay can't be shown.
 */
public class Remembrance {

    /**
     * The index in this array is the card type used by pickType's switch and the bit position in
     * the Prefs.rTypes mask. Type i is enabled when bit (1 << i) is set, so a mask of 0b00110
     * enables types 1 and 2.
     */
    public static final String[] TYPES = {
            "\u0635\u0644\u0627\u0629 \u0639\u0644\u0649 \u0627\u0644\u0646\u0628\u064a \ufdfa",
            "\u0622\u064a\u0629", "\u062d\u062f\u064a\u062b", "\u0630\u0643\u0631", "\u0628\u0633\u0645\u0644\u0629"};
    /**
     * One generator is shared by every random choice in this class.
     */
    static final Random RND = new Random();

    /**
     * Holds one card: src is the reference line shown under the text, in the overlay and as the
     * notification subtext.
     */
    public static class Item {
        public String title, text, src;
    }

    /**
     * Each entry is a two-element array {text, source} read from the JSON keys "t" and "s". Both
     * lists stay null until load first runs.
     */
    static List<String[]> salawat, hadith;
    /**
     * Synchronized with a null check so the JSON is parsed once per process. The lists are
     * assigned before parsing, so a failed or partial parse leaves them empty or partly filled and
     * load does not try again.
     */
    static synchronized void load(Context c) {
        if (salawat != null) return;
        salawat = new ArrayList<>(); hadith = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(Ayat.read(c, "remember.json"));
            JSONArray s = o.getJSONArray("salawat"), h = o.getJSONArray("hadith");
            for (int i = 0; i < s.length(); i++)
                salawat.add(new String[]{s.getJSONObject(i).getString("t"), s.getJSONObject(i).getString("s")});
            for (int i = 0; i < h.length(); i++)
                hadith.add(new String[]{h.getJSONObject(i).getString("t"), h.getJSONObject(i).getString("s")});
        } catch (Exception ignored) {}
    }

    /** Picks from the enabled types other than salawat; salawat when none is enabled, basmala when nothing is found. */
    public static Item pickCard(Context c) {
        load(c);
        int mask = Prefs.rTypes(c);
        List<Integer> on = new ArrayList<>();
        // Starts at 1, so bit 0 has no effect here.
        for (int i = 1; i < TYPES.length; i++) if ((mask & (1 << i)) != 0) on.add(i);
        // Type 0 is added when no bit from 1 to 4 is set, whether or not bit 0 is set.
        if (on.isEmpty()) on.add(0);
        Item it = pickType(c, on.get(RND.nextInt(on.size())));
        // If the chosen type yields null, for example because its list is empty, type 4 is used,
        // and type 4 never returns null.
        return it != null ? it : pickType(c, 4);
    }

    /**
     * Unlike pickCard, this counts bit 0 and returns null when none of bits 0 to 4 is set. It can
     * also return null through pickType.
     */
    public static Item pick(Context c) {
        load(c);
        int mask = Prefs.rTypes(c);
        List<Integer> on = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) if ((mask & (1 << i)) != 0) on.add(i);
        if (on.isEmpty()) return null;
        return pickType(c, on.get(RND.nextInt(on.size())));
    }

    public static Item pickType(Context c, int t) {
        load(c);
        // TYPES[t] is read before the switch, so t must be in the range 0 to 4.
        Item it = new Item(); it.title = TYPES[t];
        switch (t) {
            case 0: {
                if (salawat.isEmpty()) return null;
                String[] s = salawat.get(RND.nextInt(salawat.size()));
                it.text = s[0]; it.src = s[1]; break;
            }
            case 1: {
                List<Ayat.A> all = Ayat.all(c), keep = new ArrayList<>();
                // Only ayat of at most 200 characters are kept, so a 201-character ayah is never
                // picked.
                for (Ayat.A a : all) if (a.t.length() <= 200) keep.add(a);
                if (keep.isEmpty()) return null;
                Ayat.A a = keep.get(RND.nextInt(keep.size()));
                it.text = a.t; it.src = a.ref(); break;
            }
            case 2: {
                if (hadith.isEmpty()) return null;
                String[] h = hadith.get(RND.nextInt(hadith.size()));
                it.text = h[0]; it.src = h[1]; break;
            }
            case 3: {
                Adhkar.D d = Adhkar.shortOne(c);
                // The repetition count is appended in parentheses only when n > 1, so n = 3 adds "
                // (3 …)" and n = 1 adds nothing.
                it.text = d.t + (d.n > 1 ? "  (" + d.n + " \u0645\u0631\u0629)" : "");
                it.src = "\u062d\u0635\u0646 \u0627\u0644\u0645\u0633\u0644\u0645"; break;
            }
            case 4:
            default:
                it.text = BASMALA;
                it.src = "\u0633\u0648\u0631\u0629 \u0627\u0644\u0641\u0627\u062a\u062d\u0629 \u2022 \u0622\u064a\u0629 1"; break;
        }
        return it;
    }

    /* ---------- schedule + dispatch ---------- */

    public static void maybeShow(Context c) { show(c, false); }

    /**
     * force skips only the gap check. The on switch checked at the next line still applies.
     */
    public static void show(Context c, boolean force) {
        if (!Prefs.rOn(c)) return;
        // R_GAP_MIN is indexed by rGap and converted from minutes to milliseconds, so 30 gives
        // 1,800,000 ms. A gap of 0 turns off throttling.
        long gap = Prefs.R_GAP_MIN[Prefs.rGap(c)] * 60000L;
        long now = System.currentTimeMillis();
        // With a 30-minute gap and the last card shown 10 minutes ago, this returns without
        // showing anything.
        if (!force && gap > 0 && now - Prefs.rLast(c) < gap) return;
        Item it = pickCard(c);
        if (it == null) it = pickType(c, 4);
        // The time is stored before display, so a card whose overlay and notification both fail
        // still counts toward the gap.
        Prefs.setRLast(c, now);
        final Item fit = it;
        // Display runs later on the main looper, and Speaker.speak below is called without waiting
        // for it.
        H.post(() -> {
            boolean ov = showOverlay(c, fit);
            if (!ov) notifyQuiet(c, fit);
        });
        Speaker.speak(c);
    }

    /**
     * Handler on the main looper, used both for the display posts and for the auto-dismiss timers.
     */
    static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Lets a delayed dismiss tell whether the card it was scheduled for is still the one shown.
     */
    static View current;

    /* ---------- dispatch 1: WindowManager top overlay (needs "display over other apps") ---------- */

    public static boolean canOverlay(Context c) {
        return Settings.canDrawOverlays(c);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives (int)(44 + 0.5) = 44.
     */
    static int dp(Context c, float d) {
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Looks up the system dimension by name and falls back to 24 dp when it is missing or the
     * lookup throws.
     */
    static int statusBar(Context c) {
        try {
            int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return c.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return dp(c, 24);
    }

    /**
     * Returns false without overlay permission or when any step throws, which makes show fall back
     * to notifyQuiet.
     */
    public static boolean showOverlay(final Context c, Item it) {
        if (!canOverlay(c)) return false;
        try {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            // Removes the previous card first, so at most one overlay is added by this class at a
            // time.
            dismiss(c);
            // The night bit of uiMode selects the dark or light palette used below.
            boolean night = (c.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;

            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            card.setPadding(dp(c, 20), dp(c, 16), dp(c, 20), dp(c, 16));
            GradientDrawable bg = new GradientDrawable();
            // semi-transparent card background
            bg.setColor(night ? 0xF21B231A : 0xF2F8F7F0);
            bg.setCornerRadius(dp(c, 24));
            bg.setStroke(dp(c, 1), night ? 0xFF33402F : 0xFFD6D8C6);
            card.setBackground(bg);
            card.setElevation(dp(c, 8));

            int txt = night ? 0xFFE9EFE4 : 0xFF1F2B1B;
            int sub = night ? 0xFFA9B8A2 : 0xFF64715C;
            int acc = night ? 0xFFA9C58F : 0xFF4F6F3A;
            TextView ti = new TextView(c); ti.setText(it.title); ti.setTextColor(acc);
            ti.setTextSize(12); ti.setTypeface(Fonts.get(c, 0), Typeface.BOLD);
            TextView txv = new TextView(c); txv.setText(it.text); txv.setTextColor(txt);
            // Text longer than 140 characters is drawn at 15sp instead of 18sp.
            txv.setTextSize(it.text.length() > 140 ? 15 : 18);
            txv.setTypeface(Fonts.get(c, 0)); txv.setLineSpacing(0, 1.35f);
            txv.setPadding(0, dp(c, 8), 0, dp(c, 8));
            txv.setMaxLines(9);
            TextView sv = new TextView(c); sv.setText(it.src); sv.setTextColor(sub);
            sv.setTextSize(11); sv.setTypeface(Fonts.get(c, 0));
            card.addView(ti); card.addView(txv); card.addView(sv);

            // padded wrapper leaves transparent margins around the card
            FrameLayout wrap = new FrameLayout(c);
            wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            int s = dp(c, 16); wrap.setPadding(s, dp(c, 10), s, dp(c, 10));
            wrap.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // TYPE_APPLICATION_OVERLAY is used from API 26 onward, and TYPE_SYSTEM_ALERT below
            // that.
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP;
            // Places the card 10 dp below the status bar height.
            lp.y = statusBar(c) + dp(c, 10);
            lp.x = 0;
            if (Build.VERSION.SDK_INT >= 28)
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;

            // The card starts invisible and 20 dp higher, and the animation at 318 fades and
            // slides it into place over 260 ms.
            wrap.setAlpha(0f); wrap.setTranslationY(-dp(c, 20));
            wrap.setOnClickListener(v -> dismiss(c));
            wm.addView(wrap, lp);
            // current is set only after addView succeeds. If addView throws, the catch clears it.
            current = wrap;
            wrap.animate().alpha(1f).translationY(0f).setDuration(260).start();

            int secs = Prefs.R_SECS[Prefs.rSecs(c)];
            final View mine = wrap;
            // The card is dismissed after R_SECS seconds. The identity check stops an old timer
            // from closing a newer card that replaced this one.
            H.postDelayed(() -> { if (current == mine) dismiss(c); }, secs * 1000L);
            return true;
        } catch (Throwable t) {
            current = null;
            return false;
        }
    }

    public static void dismiss(Context c) {
        // current is cleared before the fade starts, so a second call or timer finds null and
        // returns.
        final View v = current;
        current = null;
        if (v == null) return;
        try {
            // The view is removed only after the 200 ms fade ends. If the animation cannot start,
            // the catch removes it at once.
            v.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                try { ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                        .removeView(v); } catch (Throwable ignored) {}
            }).start();
        } catch (Throwable t) {
            try { ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .removeView(v); } catch (Throwable ignored) {}
        }
    }

    /* ---------- dispatch 2: quiet (non-intrusive) tray banner fallback ---------- */

    public static void notifyQuiet(Context c, Item it) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel "remember" is created on every call with the same id.
            NotificationChannel ch = new NotificationChannel("remember",
                    "\u062a\u0630\u0643\u0631\u0629 \u0639\u0646\u062f \u0641\u062a\u062d \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644",
                    NotificationManager.IMPORTANCE_HIGH);
            // High importance lets the notification show as a banner, and turning off sound and
            // vibration keeps it silent.
            ch.setSound(null, null); ch.enableVibration(false); ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Request code 70 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        PendingIntent pi = PendingIntent.getActivity(c, 70,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The timeout is the overlay duration plus 4 seconds, so an 8-second setting gives 12,000
        // ms.
        Notification n = new NotificationCompat.Builder(c, "remember")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle(it.title).setContentText(it.text).setSubText(it.src)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(it.text))
                .setPriority(NotificationCompat.PRIORITY_HIGH).setSilent(true)
                .setAutoCancel(true)
                .setTimeoutAfter(Prefs.R_SECS[Prefs.rSecs(c)] * 1000L + 4000)
                .setContentIntent(pi).build();
        // The fixed id 71 makes each new reminder replace the previous one. A SecurityException is
        // swallowed.
        try { nm.notify(71, n); } catch (SecurityException ignored) {}
    }

    /**
     * Text used for type 4 cards, which are also the fallback in pickCard and show.
     */
    public static final String BASMALA = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650";
}
