package com.branevio.ayahwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: launches MainActivity (on the tab given as -Dtab=N, or MushafActivity
 * with -Dtab=mushaf) on a phone-sized screen, with -Dupdate as the update server's address, writes a PNG of the screen to -Dshot and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    /** The host's part at process start, as Android does: create the manifest's providers. */
    @SuppressWarnings("unchecked")
    static void host() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }

    @Test public void start() throws Exception {
        host();
        String upd = System.getProperty("update", "");
        if (!upd.isEmpty()) Prefs.sp(RuntimeEnvironment.getApplication()).edit().putString("updUrl", upd).commit();
        String tab = System.getProperty("tab", "");
        boolean mushaf = tab.equals("mushaf");
        Class<? extends Activity> cls = mushaf ? MushafActivity.class : MainActivity.class;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (tab.matches("\\d+")) i.putExtra("tab", Integer.parseInt(tab));
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        String shot = System.getProperty("shot", "screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + shot + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        print(root, new int[2], root.getHeight());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { System.out.println("-- dialog --"); print(d.getWindow().getDecorView(), new int[2], Integer.MAX_VALUE); }
    }

    /** Prints the texts of the visible text views that lie on the screen, top to bottom. */
    static void print(View v, int[] at, int bottom) {
        if (v.getVisibility() != View.VISIBLE) return;
        v.getLocationOnScreen(at);
        if (at[1] >= bottom || at[1] + v.getHeight() <= 0) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k), at, bottom);
    }
}
