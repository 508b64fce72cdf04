/*
 * Copies prayer-time settings from PPrefs into a separate SharedPreferences file in
 * device-protected storage, which stays readable before the first unlock after reboot; mirror
 * takes a snapshot, so the copy reflects the settings only as of its last call.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;

/** يُنسخ إعدادات حاسبة المواقيت إلى "تخزين محمي الجهاز" ليقرأها BootReceiver أثناء القفل
 *  (قبل أول فتح للهاتف بعد إعادة التشغيل لا يمكن قراءة التخزين العادي). */
public class BootPrefs {
    static SharedPreferences sp(Context c) {
        return c.createDeviceProtectedStorageContext()
                .getSharedPreferences("ayahwall_boot", Context.MODE_PRIVATE);
    }

    public static void mirror(Context c) {
        try {
            SharedPreferences.Editor e = sp(c).edit();
            e.putBoolean("pOn", PPrefs.on(c));
            e.putInt("pMethod", PPrefs.method(c));
            e.putInt("pAsr", PPrefs.asr(c));
            e.putInt("pCity", PPrefs.city(c));
            SharedPreferences p = PPrefs.sp(c);
            // Coordinates are copied as the raw double bit patterns that PPrefs stores in longs;
            // the defaults apply only when no value is stored.
            e.putLong("gLat", p.getLong("gLat", Double.doubleToLongBits(30.0444)));
            e.putLong("gLng", p.getLong("gLng", Double.doubleToLongBits(31.2357)));
            e.putLong("gTime", p.getLong("gTime", 0L));
            for (int i = 0; i < 6; i++) e.putInt("adj" + i, PPrefs.adj(c, i));
            for (int i = 0; i < 5; i++) e.putBoolean("pp" + i, PPrefs.prayerOn(c, i));
            e.putInt("sFajr", PPrefs.fajrSound(c));
            e.putInt("sOther", PPrefs.otherSound(c));
            e.apply();
        } catch (Throwable ignored) { }
    }
}
