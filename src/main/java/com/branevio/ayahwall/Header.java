/*
 * Builds the app's top bar as a FrameLayout. A menu glyph sits at the start edge, a two-line title
 * column sits just past it, and a large accent-coloured glyph sits at the end edge, all over a
 * background the view paints itself. The constructor lays out the children once. onDraw renders a
 * diagonal gradient plus a grid of squares and rotated squares into a cached bitmap, then reuses
 * that bitmap until the view's size changes. The menu glyph is exposed through menuBtn so the
 * owner can attach its own click handling.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The top header. Draws its own gradient plus a subtle octagonal (\u0627\u0644\u0623\u0631\u0628\u0639\u0629 \u0627\u0644\u0639\u0634\u0631\u064a\u0629) pattern, thin enough
 *  not to hurt contrast with the title text on it. */
public class Header extends FrameLayout {
    /**
     * Gradient colours used by onDraw: top is the start colour at the top-left corner and base is
     * the end colour at the bottom-right.
     */
    final int base, top;
    /**
     * No listener is set here; whoever builds the header attaches one.
     */
    public View menuBtn;            // menu button at the start edge
    /**
     * Cached background; patternWidth and patternHeight record the size it was rendered at, so a
     * resize forces a rebuild.
     */
    Bitmap patternBitmap; int patternWidth, patternHeight;

    public Header(Context c, int base, int top, int accent, Typeface font) {
        super(c);
        this.base = base; this.top = top;
        // FrameLayout skips onDraw by default; without this the gradient and pattern would never
        // be painted.
        setWillNotDraw(false);
        // Converts dp to pixels for sizes and margins, e.g. the 44 dp menu button becomes 121 px
        // at density 2.75.
        float d = c.getResources().getDisplayMetrics().density;

        TextView title = new TextView(c);
        title.setText("\u0633\u0644\u0645\u0649 \u0627\u0644\u0631\u0627\u0634\u062f\u064a");
        title.setTextColor(Color.WHITE); title.setTextSize(21); title.setTypeface(font, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);

        TextView sub = new TextView(c);
        sub.setText("\u0622\u064a\u0627\u062a \u0648\u0623\u0630\u0643\u0627\u0631 \u0647\u0627\u062f\u064a\u0629 \u0639\u0644\u0649 \u0634\u0627\u0634\u062a\u0643");
        sub.setTextColor(accent); sub.setTextSize(11.5f); sub.setTypeface(font);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(title); col.addView(sub);

        Glyph menu = new Glyph(c, Glyph.MENU, Color.WHITE);
        int ms = (int)(44 * d);
        LayoutParams ml = new LayoutParams(ms, ms, Gravity.START | Gravity.CENTER_VERTICAL);
        ml.setMarginStart((int)(6 * d));
        addView(menu, ml); menuBtn = menu;

        // -2 is WRAP_CONTENT; the 52 dp start margin equals the menu's 6 dp margin plus its 44 dp
        // width plus 2 dp, so the title column begins just past the button.
        LayoutParams tl = new LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL);
        tl.setMarginStart((int)(52 * d));
        addView(col, tl);

        TextView bismillah = new TextView(c);
        bismillah.setText("\uFDFD"); bismillah.setTextColor(accent); bismillah.setTextSize(26);
        LayoutParams bl = new LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        bl.setMarginEnd((int)(20 * d));
        addView(bismillah, bl);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The bitmap is rebuilt only on the first draw or after a size change; otherwise the
        // cached one is blitted as is.
        if (patternBitmap == null || patternWidth != w || patternHeight != h) {
            patternWidth = w; patternHeight = h;
            patternBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(patternBitmap); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0, 0, w, h, top, base, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(getResources().getDisplayMetrics().density * 1.2f);
            p.setColor(0x22E8D9A8);   // very faint so it never hurts contrast
            // For example, h = 100 px gives ts = 62 and r = 26.04, so each square is about 52 px
            // across, leaving gaps between neighbouring tiles.
            float ts = h * 0.62f;     // tile size (square side)
            // Rows start a fifth of a tile above the top and run one tile past the bottom and
            // right edges, so partly visible shapes still reach every border.
            for (float y = -ts * 0.2f; y < h + ts; y += ts) {
                // floor puts the first row (y = -0.2·ts) at row -1; in Java -1 % 2 is -1, not 0,
                // so that row counts as odd and is shifted by half a tile.
                int row = (int) Math.floor(y / ts);
                float xs = (row % 2 == 0) ? 0 : ts / 2f;     // offset alternate rows
                for (float x = xs; x < w + ts; x += ts) {
                    Path pa = new Path(); float r = ts * 0.42f;
                    pa.moveTo(x - r, y - r); pa.lineTo(x + r, y - r); pa.lineTo(x + r, y + r); pa.lineTo(x - r, y + r); pa.close();
                    c.drawPath(pa, p);                                 // square
                    // The same square path is rotated 45° about its own centre to form the
                    // diamond; save/restore keeps the rotation from leaking into later tiles.
                    c.save(); c.rotate(45f, x, y); c.drawPath(pa, p); c.restore();   // + its diamond
                }
            }
        }
        // A null paint draws the cached bitmap unmodified at the view's origin.
        canvas.drawBitmap(patternBitmap, 0, 0, null);
    }
}
