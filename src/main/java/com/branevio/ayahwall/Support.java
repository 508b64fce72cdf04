/*
 * Shows a support panel with a phone number that is copied to the clipboard when tapped, and a
 * button that opens a WhatsApp chat with a prefilled, URL-encoded message. show() is the entry
 * point: it wraps card() in a scrollable dialog, and card() wires click listeners to copy() and
 * whatsapp(). whatsapp() gets its address from waUrl(). Each action catches its own failure and
 * falls back to a Toast, so a tap never lets an exception escape. All styling comes from helpers
 * and colour fields on the MainActivity passed in.
 */
package com.branevio.ayahwall;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * The "ادعم التطبيق" dialog: support number, copy-to-clipboard and a WhatsApp link.
 */
public class Support {

    public static final String NUMBER = "01000000123";
    /**
     * The chat-link number is NUMBER without its leading zero, with a two-digit prefix added,
     * because the link needs the international form rather than the local one shown to the user.
     */
    public static final String WA_NUMBER = "201000000123";
    static final String WA_TEXT =
            "السلام عليكم أستاذ سامر، أنا بستخدم تطبيق ضياء الآيات وحبيت أشكرك عليه.";

    /**
     * Builds the chat address with the message as the text query parameter; URLEncoder turns
     * spaces into '+' and the Arabic text into percent-encoded UTF-8 bytes.
     */
    static String waUrl() {
        // Falls back to a link without the message if encoding fails.
        try {
            return "https://wa.me/" + WA_NUMBER + "?text="
                    + URLEncoder.encode(WA_TEXT, "UTF-8");
        } catch (Exception e) {
            return "https://wa.me/" + WA_NUMBER;
        }
    }

    /**
     * Catching Throwable also covers a missing or failing clipboard service; the long toast then
     * shows the number so the user can still copy it by hand.
     */
    static void copy(MainActivity activity) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("رقم الدعم", NUMBER));
            Toast.makeText(activity, "الرقم اتنسخ", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(activity, "الرقم: " + NUMBER, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * startActivity throws when no installed app can handle the VIEW intent, which is the only
     * case where the not-installed toast appears.
     */
    static void whatsapp(MainActivity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl())));
        } catch (Exception e) {
            Toast.makeText(activity, "واتساب مش متثبت على الموبايل", Toast.LENGTH_SHORT).show();
        }
    }

    static LinearLayout card(MainActivity activity) {
        LinearLayout box = activity.card();
        TextView headline = activity.text("لو حابب تدعم التطبيق", 16, activity.TXT, true);
        box.addView(headline);
        TextView note = activity.text("التطبيق مجاني بالكامل وكل حاجة فيه مفتوحة. الدعم اختياري تماماً، ومش بيقفل أي ميزة ولا بيغيّر أي حاجة في التطبيق.", 13, activity.SUB, false);
        note.setLineSpacing(0, 1.3f);
        note.setPadding(0, activity.dp(8), 0, 0);
        box.addView(note);
        LinearLayout numbox = new LinearLayout(activity);
        numbox.setOrientation(LinearLayout.VERTICAL);
        numbox.setGravity(Gravity.CENTER);
        numbox.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(14));
        // Background and border come from activity.round, with the fill colour chosen by the
        // activity's dark flag so the box matches the current theme.
        numbox.setBackground(activity.round(activity.dark ? 0xFF24361F : 0xFFEFF4E3, 20, 1, activity.ACC));
        TextView num = activity.text(NUMBER, 24, activity.ACC, true);
        num.setGravity(Gravity.CENTER);
        num.setLetterSpacing(0.06f);
        numbox.addView(num);
        TextView hint = activity.text("اضغط على الرقم يتنسخ", 12, activity.SUB, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, activity.dp(6), 0, 0);
        numbox.addView(hint);
        // The listener sits on the whole box, so tapping the hint or padding copies too, not only
        // the digits.
        numbox.setOnClickListener(v -> copy(activity));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        LinearLayout.LayoutParams pnum = new LinearLayout.LayoutParams(-1, -2);
        pnum.topMargin = activity.dp(14);
        box.addView(numbox, pnum);
        TextView how = activity.text("فودافون كاش أو إنستاباي على نفس الرقم.", 12, activity.SUB, false);
        how.setPadding(0, activity.dp(10), 0, 0);
        box.addView(how);
        Button wa = activity.button("كلّم الأستاذ على واتساب", false);
        // Full width and a fixed 46dp height for the chat button.
        LinearLayout.LayoutParams pwa = new LinearLayout.LayoutParams(-1, activity.dp(46));
        pwa.topMargin = activity.dp(12);
        box.addView(wa, pwa);
        wa.setOnClickListener(v -> whatsapp(activity));
        return box;
    }

    /**
     * Builds fresh views on every call, so no view is shared between dialogs.
     */
    static void show(MainActivity activity) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        body.addView(card(activity));
        // The ScrollView keeps the card reachable on short screens or with large fonts.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // A null listener on the positive button still dismisses the dialog, which is all the
        // button does.
        new AlertDialog.Builder(activity)
                .setTitle("ادعم التطبيق")
                .setView(scroll)
                .setPositiveButton("تمام", null)
                .show();
    }
}
