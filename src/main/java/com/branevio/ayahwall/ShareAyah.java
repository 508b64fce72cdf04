package com.branevio.ayahwall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * shares an ayah as an image card.
 * image = current theme + reference + a name tag in a footer band.
 */
public class ShareAyah {

    // image format: offscreen ayah body + a footer.
    static final int W = 1080;
    static final int BODY_H = 1260;   // ayah body height
    static final int BAND_H = 116;    // footer band height

    /** renders the card + opens the android share sheet. null ayah → no-op. */
    public static void share(final Activity act, final Ayat.A a) {
        if (a == null) {
            return;
        }

        Toast.makeText(act, "بنجهّز الصورة...", Toast.LENGTH_SHORT).show();

        // rendering and file writing run off the ui thread. Every toast or activity start goes
        // back through runOnUiThread.
        new Thread(() -> {
            try {
                File png = render(act, a);
                // the authority must match a declared FileProvider whose paths cover cache/shares.
                Uri uri = FileProvider.getUriForFile(act, "com.example.ayahwall.files", png);

                act.runOnUiThread(() -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("image/png");
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.putExtra(Intent.EXTRA_TEXT, a.ref());
                        // lets the receiving app read the content uri.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        act.startActivity(Intent.createChooser(i, "شارك الآية"));
                    } catch (Throwable t) {
                        Toast.makeText(act, "مش لاقي تطبيق يشارك", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (final Throwable t) {
                act.runOnUiThread(() ->
                        Toast.makeText(act, "مش قادر أجهّز الصورة: " + t.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    // renders the card into a png in the cache dir.
    public static File render(Activity act, Ayat.A a) throws Exception {
        int ti = Prefs.theme(act);
        // an out-of-range stored theme falls back to the last theme instead of throwing.
        if (ti < 0 || ti >= Themes.ALL.length) {
            ti = Themes.ALL.length - 1;
        }
        Themes.T t = Themes.ALL[ti];

        Bitmap body = Renderer.render(act, W, BODY_H, t,
                new Renderer.Content(a.t, a.ref(), a), System.currentTimeMillis());

        // 1260 + 116 = 1376 px tall.
        int H = BODY_H + BAND_H;
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawBitmap(body, 0, 0, null);

        // footer band (solid) with a thin accent rule on top.
        Paint band = new Paint();
        band.setColor(t.bottom);
        c.drawRect(0, BODY_H, W, H, band);
        Paint rule = new Paint();
        rule.setColor(t.accent);
        rule.setAlpha(70);
        // 2 px rule along the band's top edge, alpha 70 of 255.
        c.drawRect(0, BODY_H, W, BODY_H + 2, rule);

        // name tag in the band.
        Paint tag = new Paint(Paint.ANTI_ALIAS_FLAG);
        tag.setTypeface(Fonts.get(act, 0));
        tag.setTextSize(38);
        tag.setColor(t.ref);
        tag.setTextAlign(Paint.Align.CENTER);
        // x is centered at 540. The baseline sits at 1260 + 58 + 16.24 = 1334.24, below the band's
        // middle, so the glyphs look vertically centered.
        c.drawText("سلمى الرشيد", W / 2f, BODY_H + BAND_H / 2f + 16.24f, tag);

        File dir = new File(act.getCacheDir(), "shares");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // the same ayah overwrites the same file, so cache files accumulate per distinct ayah
        // only.
        File png = new File(dir, "ayah-" + a.n + "-" + a.a + ".png");
        FileOutputStream fos = new FileOutputStream(png);
        out.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();

        // both bitmaps are unusable after this, so recycling comes only once the png is written.
        out.recycle();
        body.recycle();
        return png;
    }
}
