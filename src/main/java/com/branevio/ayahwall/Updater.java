package com.branevio.ayahwall;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Asks the update server for the newest version: {"version", "url", "notes"}. */
public class Updater {
    /** The server's address is a setting ("updUrl"); this is its default. */
    static final String SERVER = "https://rashidi.example/ayahwall/update.json";

    public static class Info {
        public String version, url, notes;
    }

    /** Answered on the UI thread: a newer version, or an error text, or neither when up to date. */
    public interface Callback { void done(Info info, String err); }

    static String server(Context c) { return Prefs.sp(c).getString("updUrl", SERVER); }

    public static void check(MainActivity a, boolean manual, Callback cb) {
        new Thread(() -> {
            Info info = null; String err = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(server(a)).openConnection();
                con.setConnectTimeout(8000); con.setReadTimeout(8000);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] b = new byte[4096]; int n;
                    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                }
                JSONObject o = new JSONObject(bo.toString("UTF-8"));
                Info i = new Info();
                i.version = o.getString("version"); i.url = o.optString("url"); i.notes = o.optString("notes");
                // an ignored version is offered again only when the user asks
                if (newer(i.version, a.verName()) && (manual || !i.version.equals(Prefs.updateIgnored(a)))) info = i;
            } catch (Exception e) {
                err = "تعذّر الوصول لسيرفر التحديث";
            }
            final Info fi = info; final String fe = err;
            a.runOnUiThread(() -> cb.done(fi, fe));
        }).start();
    }

    /** Compares dotted version numbers part by part: 1.10 is newer than 1.9. */
    static boolean newer(String v, String cur) {
        String[] a = v.split("\\."), b = cur.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
