/*
 * Paints a wallpaper bitmap of the requested size in three layers: a background, optional
 * decoration, then a centred text block. For the PHOTO style the background is the stored photo,
 * cropped to cover the canvas and darkened by a scrim. For other styles it is the theme's vertical
 * gradient, with a style-specific pattern drawn over it. Randomised patterns use a Random built
 * from the caller's seed, so the same seed, size and theme reproduce the same image. A single
 * Paint is shared by the background helpers, which clear any shader they set and restore FILL
 * style before the text is drawn.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.util.Random;

public class Renderer {

    public static class Content {
        public final String text;
        public final String ref;
        public final Ayat.A ayah;
        public Content(String t, String r, Ayat.A a){ text=t; ref=r; ayah=a; }
    }

    public static File photoFile(Context c){ return new File(c.getFilesDir(), "photo.jpg"); }

    /**
     * Keeps the RGB bits of col and replaces its alpha byte; a should be 0..255, e.g.
     * alpha(0xFFFFE6B0, 70) gives 0x46FFE6B0.
     */
    static int alpha(int col, int a){ return (col & 0x00FFFFFF) | (a << 24); }

    /**
     * Returns a new ARGB_8888 bitmap owned by the caller; w and h must be positive, and c.text
     * must be non-null because drawText measures it.
     */
    public static Bitmap render(Context ctx, int w, int h, Themes.T th, Content c, long seed) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Random rnd = new Random(seed);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // The PHOTO style draws the user photo instead of the gradient, and no decoration is drawn
        // over it.
        if (th.style == Themes.PHOTO) {
            drawPhoto(ctx, cv, w, h, bg);
        } else {
            bg.setShader(new LinearGradient(0,0,0,h, th.top, th.bottom, Shader.TileMode.CLAMP));
            cv.drawRect(0,0,w,h,bg);
            // Clears the gradient so decorate starts from a plain paint and sets only the colours
            // it needs.
            bg.setShader(null);
            decorate(cv, w, h, th, rnd, bg);
        }
        drawText(ctx, cv, w, h, th, c);
        return bmp;
    }

    /**
     * Falls back to a flat dark grey when the file is missing or cannot be decoded, because decode
     * errors are swallowed and leave photo null.
     */
    static void drawPhoto(Context ctx, Canvas cv, int w, int h, Paint p){
        Bitmap photo = null;
        try { photo = BitmapFactory.decodeFile(photoFile(ctx).getAbsolutePath()); } catch (Throwable ig) {}
        if (photo == null) { cv.drawColor(0xFF222222); return; }
        // Uses the larger ratio so the photo covers the whole canvas and the overflow is cropped
        // equally on both sides. For example, a 2000x1000 photo on a 1080x1920 canvas gives
        // s=1.92, a 3840x1920 draw rect, and a left edge of -1380.
        float s = Math.max((float)w/photo.getWidth(), (float)h/photo.getHeight());
        float dw = photo.getWidth()*s, dh = photo.getHeight()*s;
        cv.drawBitmap(photo, null, new RectF((w-dw)/2, (h-dh)/2, (w+dw)/2, (h+dh)/2), p);
        // The decoded bitmap is used only for this one draw, so its pixel memory is released
        // immediately.
        photo.recycle();
        // darkening scrim over the photo
        p.setShader(new LinearGradient(0,0,0,h, 0x55000000, 0x99000000, Shader.TileMode.CLAMP));
        cv.drawRect(0,0,w,h,p);
        p.setShader(null);
    }

    /**
     * Draws nothing extra for a style with no matching case. Every branch takes its size from w or
     * h, so patterns scale with the canvas.
     */
    static void decorate(Canvas cv, int w, int h, Themes.T th, Random r, Paint p) {
        p.setStyle(Paint.Style.FILL);
        switch (th.style) {
            case Themes.STARS: { // night stars + crescent
                p.setColor(Color.WHITE);
                // The 220 stars keep to the top 85% of the height, with alpha 60..254 and radius
                // 0.5 to 2.5 times 0.16% of the width.
                for (int i=0;i<220;i++){ p.setAlpha(60+r.nextInt(195)); cv.drawCircle(r.nextFloat()*w, r.nextFloat()*h*0.85f, w*0.0016f*(0.5f+r.nextFloat()*2), p); }
                Path moon = new Path(), cut = new Path();
                float rr = w*0.07f, cx = w*0.5f, cy = h*0.13f;
                moon.addCircle(cx, cy, rr, Path.Direction.CW);
                cut.addCircle(cx+rr*0.4f, cy-rr*0.1f, rr*0.85f, Path.Direction.CW);
                // The crescent is a full disc minus a slightly smaller disc shifted right and up.
                moon.op(cut, Path.Op.DIFFERENCE);
                p.setColor(th.accent); p.setAlpha(230); cv.drawPath(moon, p);
                break; }
            case Themes.LATTICE: { // arabesque squares
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w*0.003f); p.setColor(alpha(th.accent, 38));
                float s = w/4f;
                // Starting half a cell off-canvas and running one cell past each edge keeps the
                // tiling unbroken at the borders.
                for (float y = -s/2; y < h + s; y += s) for (float x = -s/2; x < w + s; x += s) {
                    // Two squares, the second rotated 45 degrees about the cell centre, overlap
                    // into an eight-pointed star.
                    for (int k=0;k<2;k++){ cv.save(); cv.translate(x+s/2, y+s/2); cv.rotate(k*45); cv.drawRect(-s*0.3f,-s*0.3f,s*0.3f,s*0.3f,p); cv.restore(); }
                    cv.drawCircle(x+s/2, y+s/2, s*0.14f, p);
                }
                break; }
            case Themes.DUNES: { // layered dunes
                for (int i=0;i<4;i++){ float baseY=h*(0.62f+i*0.08f), amp=h*(0.03f+i*0.01f), freq=(float)(2*Math.PI/w)*(0.8f+i*0.4f), ph=r.nextFloat()*6;
                    // Each layer is a closed polygon along the bottom edge, sampled every 8 px.
                    // Later layers sit lower and are more opaque, so they read as nearer.
                    Path dune=new Path(); dune.moveTo(0,h); for(int x=0;x<=w;x+=8) dune.lineTo(x, baseY+amp*(float)Math.sin(freq*x+ph)); dune.lineTo(w,h); dune.close();
                    p.setColor(alpha(th.accent, 40+i*28)); cv.drawPath(dune,p);}
                p.setColor(alpha(0xFFFFFFFF, 140)); cv.drawCircle(w*0.75f, h*0.14f, w*0.09f, p);
                break; }
            case Themes.ARCHES: { // mosque arches
                // The base sits 2% below the bottom edge, so the arch legs run off the canvas.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w*0.004f); float cx=w/2f, base=h*1.02f;
                for (int k=1;k<=6;k++){ float aw=w*(0.12f+k*0.11f), ah=h*(0.14f+k*0.045f); Path a=new Path();
                    // A start angle of 180 with a sweep of 180 traces the upper half of the
                    // circle, from the left leg over to the right leg.
                    a.moveTo(cx-aw, base); a.lineTo(cx-aw, base-ah); a.arcTo(new RectF(cx-aw, base-ah-aw, cx+aw, base-ah+aw),180,180); a.lineTo(cx+aw, base);
                    p.setColor(alpha(th.accent, 30+k*6)); cv.drawPath(a,p);}
                break; }
            case Themes.BOKEH: { // bokeh
                for (int i=0;i<26;i++){ p.setColor(alpha(r.nextBoolean()?0xFFFFFFFF:th.accent, 18+r.nextInt(40)));
                    cv.drawCircle(r.nextFloat()*w, r.nextFloat()*h, w*(0.03f+r.nextFloat()*0.11f), p);}
                break; }
            case Themes.WAVES: { // calligraphy lines
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w*0.0035f);
                for (int i=0;i<16;i++){ float y0=h*(0.55f+i*0.03f), amp=h*0.012f, freq=(float)(2*Math.PI/w)*(1.5f+(i%3)*0.5f), ph=i*0.7f;
                    Path line=new Path(); for(int x=0;x<=w;x+=8){ float y=y0+amp*(float)Math.sin(freq*x+ph); if(x==0)line.moveTo(x,y); else line.lineTo(x,y);}
                    p.setColor(alpha(th.accent, 25+i*3)); cv.drawPath(line,p);}
                break; }
            case Themes.MOSQUE: { // mosque silhouette
                // These colours are fixed rather than taken from the theme, so this silhouette
                // looks the same in any theme.
                int gold = 0xFFFFE6B0, deep = 0xFF140A1C;
                p.setColor(alpha(gold, 70)); cv.drawCircle(w*0.5f, h*0.82f, w*0.45f, p);
                p.setColor(deep);
                float g = h*0.86f, mx = w/2f, b = w*0.17f;
                cv.drawRect(0, g, w, h, p);
                cv.drawRect(mx-b*1.1f, g-b*0.25f, mx+b*1.1f, g+2, p);
                Path dome = new Path(); dome.moveTo(mx-b, g-b*0.25f);
                dome.arcTo(new RectF(mx-b, g-b*1.25f, mx+b, g+b*0.75f), 180, 180); dome.close();
                cv.drawPath(dome, p);
                cv.drawRect(mx-3, g-b*1.25f-w*0.05f, mx+3, g-b*1.1f, p);
                // The loop mirrors one minaret to the left and right of the dome, at 36% of the
                // width from the centre.
                for (int s: new int[]{-1,1}) {
                    float x = mx + s*(w*0.36f), mr = w*0.035f, top = g-w*0.32f;
                    cv.drawRect(x-mr, top, x+mr, g+2, p);
                    Path cone = new Path(); cone.moveTo(x-mr*1.4f, top); cone.lineTo(x, top-w*0.07f); cone.lineTo(x+mr*1.4f, top); cone.close();
                    cv.drawPath(cone, p); cv.drawCircle(x, top-w*0.075f, 4f, p);
                }
                break; }
            case Themes.FRAME: { // ornate borders
                p.setStyle(Paint.Style.STROKE);
                for (int k=0;k<2;k++){ float m = w*(0.05f+k*0.025f); p.setStrokeWidth(w*(k==0?0.004f:0.0018f)); p.setColor(alpha(th.accent, k==0?160:90));
                    cv.drawRoundRect(new RectF(m,m,w-m,h-m), w*0.05f, w*0.05f, p);}
                break; }
            case Themes.MOUNTAINS: { // desert sunset dunes (warm, layered, sun)
                p.setColor(alpha(0xFFFFF2C8, 200)); cv.drawCircle(w*0.7f, h*0.55f, w*0.1f, p);
                for (int i = 0; i < 4; i++) {
                    float base = h*(0.66f + i*0.07f), amp = h*(0.07f - i*0.01f);
                    Path dune = new Path(); dune.moveTo(0, h);
                    float a = r.nextFloat()*6, b2 = r.nextFloat()*6;
                    for (int x = 0; x <= w; x += 6) {
                        float t = (float)x/w;
                        // abs(sin) gives sharp-crested ridges. Mixing two frequencies at 60/40
                        // weights with random phases makes each layer's outline irregular.
                        float y = base - amp*(0.6f*(float)Math.abs(Math.sin((i+3)*t*3.14159f + a)) + 0.4f*(float)Math.abs(Math.sin((i+7)*t*3.14159f + b2)));
                        dune.lineTo(x, y);
                    }
                    dune.lineTo(w, h); dune.close();
                    p.setColor(alpha(th.accent, 70 + i*45)); cv.drawPath(dune, p);
                }
                break; }
            case Themes.AURORA: { // night waves with stars
                for (int i=0;i<3;i++){
                    float by=h*(0.18f+i*0.12f), amp=h*0.05f, freq=(float)(2*Math.PI/w)*(0.9f+i*0.5f), ph=r.nextFloat()*6;
                    Path wv=new Path(); wv.moveTo(0,h*0.25f+by); for(int x=0;x<=w;x+=8) wv.lineTo(x, by+amp*(float)Math.sin(freq*x+ph)); wv.lineTo(w,h*0.25f+by); wv.close();
                    // Each band fades from alpha 120 at its crest to transparent a quarter of the
                    // height lower.
                    p.setShader(new LinearGradient(0,by-amp,0,by+h*0.25f, alpha(th.accent,120), alpha(th.accent,0), Shader.TileMode.CLAMP));
                    cv.drawPath(wv,p);
                }
                // The shader must be cleared here, or it would override the white colour set for
                // the stars.
                p.setShader(null);
                p.setColor(Color.WHITE);
                for (int i=0;i<90;i++){ p.setAlpha(50+r.nextInt(180)); cv.drawCircle(r.nextFloat()*w, r.nextFloat()*h*0.7f, w*0.0014f*(0.5f+r.nextFloat()*2), p);}
                break; }
            case Themes.HEX: { // islamic hexagon tessellation
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w*0.003f); p.setColor(alpha(th.accent, 46));
                // Pointy-top hexagons of circumradius rr tile with columns sqrt(3)*rr apart and
                // rows 1.5*rr apart. Odd rows shift half a column so the hexagons interlock.
                float rr = w*0.09f, hx2 = 1.732f*rr, vy = 1.5f*rr;
                int row = 0;
                for (float y = -rr; y < h + rr; y += vy, row++) {
                    float off = (row % 2 == 0) ? 0 : hx2/2;
                    for (float x = -hx2 + off; x < w + hx2; x += hx2) {
                        Path hex = new Path();
                        for (int p2 = 0; p2 < 6; p2++) {
                            // Vertices start at -30 degrees and step by 60, which puts the points
                            // at the top and bottom.
                            double ang = Math.toRadians(60*p2 - 30);
                            float px = x + (float)Math.cos(ang)*rr, py = y + (float)Math.sin(ang)*rr;
                            if (p2 == 0) hex.moveTo(px, py); else hex.lineTo(px, py);
                        }
                        hex.close();
                        cv.drawPath(hex, p);
                    }
                }
                break; }
            case Themes.RAYS: { // luxury sun-ray burst
                float cx = w/2f, cy = h*0.92f;
                p.setColor(alpha(th.accent, 40));
                int rays = 18;
                for (int i = 0; i < rays; i++) {
                    // Angles run from pi towards 2pi, which points up because canvas y grows
                    // downward. Each ray is pi/36 (5 degrees) wide and starts pi/18 (10 degrees)
                    // after the previous one, so gaps equal ray widths.
                    double a0 = Math.PI + Math.PI*i/rays, a1 = a0 + Math.PI/36;
                    // A length of 1.2 times the height carries each ray past the canvas edges from
                    // its low centre.
                    float len = h*1.2f;
                    Path ray = new Path(); ray.moveTo(cx, cy);
                    ray.lineTo(cx + (float)Math.cos(a0)*len, cy + (float)Math.sin(a0)*len);
                    ray.lineTo(cx + (float)Math.cos(a1)*len, cy + (float)Math.sin(a1)*len);
                    ray.close();
                    cv.drawPath(ray, p);
                }
                p.setColor(alpha(th.accent, 180)); cv.drawCircle(cx, cy, w*0.12f, p);
                break; }
            case Themes.PETALS: { // overlapping circle grid
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w*0.003f); p.setColor(alpha(th.accent, 48));
                // Circles spaced one radius apart, with rows 0.866 radius apart and alternate rows
                // offset by half, form a triangular lattice of overlapping petals.
                float rr=w*0.12f, hx=rr, vy=rr*0.866f; int row=0;
                for (float y=-rr; y<h+rr; y+=vy, row++){ float off=(row%2==0)?0:hx/2;
                    for (float x=-hx+off; x<w+hx; x+=hx) cv.drawCircle(x,y,rr,p);} break; }
            case Themes.MOONGLOW: { // midnight desert star
                // A radial gradient over the same circle makes a soft halo around the smaller
                // solid moon drawn next.
                p.setShader(new RadialGradient(w*0.75f,h*0.16f,w*0.55f, alpha(th.accent,120), alpha(th.accent,0), Shader.TileMode.CLAMP));
                cv.drawCircle(w*0.75f,h*0.16f,w*0.55f,p); p.setShader(null);
                p.setColor(alpha(th.accent,235)); cv.drawCircle(w*0.75f,h*0.16f,w*0.07f,p);
                p.setColor(Color.WHITE);
                for(int i=0;i<60;i++){ p.setAlpha(40+r.nextInt(160)); cv.drawCircle(r.nextFloat()*w,r.nextFloat()*h, w*0.0013f*(0.5f+r.nextFloat()*2),p);} break; }
        }
        // Restores FILL because several branches leave the shared paint in STROKE style.
        p.setStyle(Paint.Style.FILL);
    }

    static void drawText(Context ctx, Canvas cv, int w, int h, Themes.T th, Content c) throws Exception {
        Typeface tf = Fonts.get(ctx, Prefs.font(ctx));
        String text = c.text;

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(tf);
        tp.setColor(th.text);
        // Only non-light themes get a drop shadow under the text.
        if (!th.light) tp.setShadowLayer(w*0.010f, 0, w*0.004f, 0x66000000);

        int boxW = (int)(w*0.80f);
        float size = w*0.075f;
        StaticLayout lay;
        // Shrinks the text by 7% per pass, starting at 7.5% of the width, while the layout is
        // taller than 34% of the height. The check uses the size before shrinking, so the final
        // size can end just under 3% of the width. For example, with w=1080 the start is 81 px,
        // and the loop cannot shrink again once the size is below 32.4 px.
        while (true) {
            tp.setTextSize(size);
            lay = StaticLayout.Builder.obtain(text, 0, text.length(), tp, boxW)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.4f).build();
            if (lay.getHeight() > h*0.34f && size >= w*0.03f) size *= 0.93f; else break;
        }

        boolean hasRef = (c.ref != null && !c.ref.isEmpty());
        // Reserves 16% of the width for the divider and reference so the whole group, not just the
        // text, is centred on 44% of the height.
        float total = lay.getHeight() + (hasRef ? w*0.16f : 0);
        float top = h*0.44f - total/2f;

        cv.save();
        // Centres the 80%-wide layout box horizontally; the layout centres each line inside it.
        cv.translate((w-boxW)/2f, top);
        lay.draw(cv);
        cv.restore();

        if (hasRef) {
            Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
            dp.setColor(alpha(th.ref, 200));
            // The divider sits 4.5% of the width below the text block.
            float y = top + lay.getHeight() + w*0.045f;
            float m = w*0.012f;
            Path dia = new Path();
            // Draws a diamond with half-diagonal m centred on the divider line.
            dia.moveTo(w/2f, y-m); dia.lineTo(w/2f+m, y); dia.lineTo(w/2f, y+m); dia.lineTo(w/2f-m, y); dia.close();
            cv.drawPath(dia, dp);
            dp.setStrokeWidth(w*0.002f);
            // The two rules span 30% to 70% of the width and stop 2m short of the centre, leaving
            // a gap around the diamond. They use this paint's stroke width.
            cv.drawLine(w*0.30f, y, w/2f - m*2, y, dp);
            cv.drawLine(w/2f + m*2, y, w*0.70f, y, dp);

            TextPaint rp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            rp.setTypeface(tf); rp.setColor(th.ref); rp.setTextSize(w*0.042f);
            rp.setTextAlign(Paint.Align.CENTER);
            // The reference baseline is 8.5% of the width below the divider, centred horizontally
            // by the CENTER alignment.
            cv.drawText(c.ref, w/2f, y + w*0.085f, rp);
        }
    }
}
