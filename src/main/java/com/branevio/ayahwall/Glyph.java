/*
 * Custom view that draws one of several vector icons with a single reused Paint and Path, chosen
 * by kind and tinted by color; the setters invalidate so the view redraws. It asks for a 44dp
 * square with 10dp padding and scales each shape to the shorter side of the padded area, so icons
 * stay proportional in non-square layouts.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** أيقونة بسيطة تُرسم مباشرة على Canvas بلون قابل للتغيير. */
public class Glyph extends View {
    /**
     * Any kind not matched in onDraw, including STAR and unknown values, draws the outline star.
     */
    public static final int MENU = 0, STAR = 1, STAR_ON = 2;
    public static final int FULL = 3, FULL_EXIT = 4, PLAY = 5, CHECK = 6;

    int kind;
    int color = 0xFFFFFFFF;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    public Glyph(Context c, int kind, int color) {
        super(c);
        this.kind = kind;
        this.color = color;
        int pad = dp(10);
        setPadding(pad, pad, pad, pad);
        setMinimumWidth(dp(44));
        setMinimumHeight(dp(44));
        setClickable(true);
    }

    public void setKind(int k) { kind = k; invalidate(); }
    public void setGlyphColor(int c) { color = c; invalidate(); }

    /**
     * Rounds to the nearest pixel, e.g. 1.8dp at density 2 gives 3.6 + 0.5, truncated to 4.
     */
    int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onMeasure(int w, int h) {
        int s = dp(44);
        // resolveSize keeps 44dp unless the parent's spec forces a smaller or exact size.
        setMeasuredDimension(resolveSize(s, w), resolveSize(s, h));
    }

    @Override protected void onDraw(Canvas cv) {
        int l = getPaddingLeft(), t = getPaddingTop();
        int r = getWidth() - getPaddingRight(), b = getHeight() - getPaddingBottom();
        float cx = (l + r) / 2f, cy = (t + b) / 2f;
        float s = Math.min(r - l, b - t);
        // Skips drawing when padding leaves no room.
        if (s <= 0) return;
        p.setColor(color);

        if (kind == MENU) {                       // ثلاثة خطوط قائمة
            p.setStyle(Paint.Style.FILL);
            float bw = s;
            // Bars are at least 2dp thick and spaced 0.28 of s apart, with the middle bar centred
            // on cy; e.g. s = 80px at density 2 gives 8px bars 22.4px apart.
            float bh = Math.max(dp(2), s * 0.1f);
            float gap = s * 0.28f;
            float x0 = cx - bw / 2f, y0 = cy - gap - bh / 2f;
            for (int i = 0; i < 3; i++)
                cv.drawRoundRect(x0, y0 + i * gap, x0 + bw, y0 + i * gap + bh, bh / 2f, bh / 2f, p);
        } else if (kind == PLAY) {                // مثلث لليمين (تشغيل)
            p.setStyle(Paint.Style.FILL);
            float h = s * 0.44f, w = s * 0.38f;
            path.reset();
            path.moveTo(cx - w / 2f, cy - h / 2f);
            path.lineTo(cx + w / 2f, cy);
            path.lineTo(cx - w / 2f, cy + h / 2f);
            path.close();
            cv.drawPath(path, p);
        } else if (kind == FULL || kind == FULL_EXIT) {   // زوايا: بدء/خروج من ملء الشاشة
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(dp(1.8f), s * 0.09f));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            float m = s * 0.06f, len = s * 0.30f;
            // The exit variant pulls the corners inward and shortens the arms: with s = 100 the
            // margin grows from 6 to 22 and the arms shrink from 30 to 24.
            if (kind == FULL_EXIT) { m = s * 0.22f; len = s * 0.24f; }
            float x0 = l + m, y0 = t + m, x1 = r - m, y1 = b - m;
            path.reset();
            // أعلى يسار
            path.moveTo(x0, y0 + len); path.lineTo(x0, y0); path.lineTo(x0 + len, y0);
            // أعلى يمين
            path.moveTo(x1 - len, y0); path.lineTo(x1, y0); path.lineTo(x1, y0 + len);
            // أسفل يسار
            path.moveTo(x0, y1 - len); path.lineTo(x0, y1); path.lineTo(x0 + len, y1);
            // أسفل يمين
            path.moveTo(x1 - len, y1); path.lineTo(x1, y1); path.lineTo(x1, y1 - len);
            cv.drawPath(path, p);
        } else if (kind == CHECK) {               // علامة صح
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(dp(2), s * 0.12f));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            path.reset();
            path.moveTo(cx - s * 0.32f, cy + s * 0.02f);
            path.lineTo(cx - s * 0.10f, cy + s * 0.24f);
            path.lineTo(cx + s * 0.34f, cy - s * 0.24f);
            cv.drawPath(path, p);
        } else {                                  // نجمة
            // An outer radius of half of s keeps the star within the padded square.
            star(cx, cy, s * 0.50f, s * 0.22f);
            if (kind == STAR_ON) {
                p.setStyle(Paint.Style.FILL);
                cv.drawPath(path, p);
            } else {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(dp(1.5f), s * 0.08f));
                p.setStrokeJoin(Paint.Join.ROUND);
                cv.drawPath(path, p);
            }
        }
    }

    /**
     * Builds ten vertices 36 degrees apart, alternating outer radius R and inner radius r,
     * starting at -90 degrees, which is straight up since canvas y grows downward; i = 0 lands at
     * (cx, cy - R).
     */
    void star(float cx, float cy, float R, float r) {
        path.reset();
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float rad = (i % 2 == 0) ? R : r;
            float x = (float) (cx + rad * Math.cos(a));
            float y = (float) (cy + rad * Math.sin(a));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
    }
}
