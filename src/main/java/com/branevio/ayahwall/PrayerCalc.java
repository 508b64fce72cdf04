/*
 * Computes one day's prayer times from an approximate solar position, and gives the qibla bearing.
 * times turns the date into a Julian day and finds local solar noon through the equation of time.
 * It then places each prayer at noon plus or minus the hour angle at which the sun reaches that
 * prayer's angle. Unreachable angles fall back to a seventh of the night, and results are rounded
 * and shifted by per-prayer minutes.
 */
package com.branevio.ayahwall;

import java.util.Calendar;
import java.util.TimeZone;

public class PrayerCalc {

    // طرق الحساب (زوايا الفجر/العشاء): مصر، رابطة العالم، أم القرى، كراتشي، أمريكا الشمالية، الكويت، قطر
    // أم القرى وقطر: العشاء = مدة زمنية بعد المغرب
    static final double[] FAJR = {19.5, 18.0, 18.5, 18.0, 15.0, 18.0, 18.0};
    /**
     * Indexed by method in METHODS order. Where ISHA_MIN is true the value is minutes, so 90 puts
     * Isha 1.5 hours after Maghrib.
     */
    static final double[] ISHA = {17.5, 17.0, 90.0, 18.0, 15.0, 17.5, 90.0};
    static final boolean[] ISHA_MIN = {false, false, true, false, false, false, true};

    public static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    static double rad(double d) { return Math.toRadians(d); }
    static double deg(double r) { return Math.toDegrees(r); }
    /**
     * Wraps a into [0, b): fix(-30, 360) gives 330.
     */
    static double fix(double a, double b) { a = a - b * Math.floor(a / b); return a < 0 ? a + b : a; }

    static double[] sun(double jd) {
        // Days since J2000. The function returns declination in degrees and the equation of time
        // in hours, folded into [-12, 12].
        double D = jd - 2451545.0;
        double g = fix(357.529 + 0.98560028 * D, 360);
        double q = fix(280.459 + 0.98564736 * D, 360);
        double L = fix(q + 1.915 * Math.sin(rad(g)) + 0.020 * Math.sin(rad(2 * g)), 360);
        double e = 23.439 - 0.00000036 * D;
        double ra = deg(Math.atan2(Math.cos(rad(e)) * Math.sin(rad(L)), Math.cos(rad(L)))) / 15.0;
        double eqt = q / 15.0 - fix(ra, 24);
        if (eqt > 12) eqt -= 24;
        if (eqt < -12) eqt += 24;
        double decl = deg(Math.asin(Math.sin(rad(e)) * Math.sin(rad(L))));
        return new double[]{decl, eqt};
    }

    /** زاوية الساعة بالساعات (سالبة قبل الظهر) */
    static double angleTime(double angle, double t, double jd, double lat, boolean before) {
        double[] s = sun(t / 24.0 + jd);
        double decl = s[0];
        // Solves cos H = (-sin a - sin decl sin lat)/(cos decl cos lat); dividing the degrees by
        // 15 gives hours.
        double val = (-Math.sin(rad(angle)) - Math.sin(rad(decl)) * Math.sin(rad(lat)))
                / (Math.cos(rad(decl)) * Math.cos(rad(lat)));
        // The sun never reaches this angle that day, as in polar summer, so callers test for NaN.
        if (val > 1 || val < -1) return Double.NaN;
        double ha = deg(Math.acos(val)) / 15.0;
        return before ? -ha : ha;
    }

    /** مواقيت اليوم بالساعات في المنطقة الزمنية zone. method: طريقة الحساب، asrHanafi: ظل مثلين، adj: دقائق يدوية لكل وقت */
    public static double[] times(int y, int m, int d, double lat, double lng, double zone,
                                 int method, boolean asrHanafi, int[] adj) {
        // تاريخ يوليوس لمنتصف الليل
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        // m goes straight to Calendar, so it is zero-based (0 = January).
        c.set(y, m, d, 0, 0, 0);
        // Milliseconds to days plus 2440587.5 gives the Julian day of UTC midnight. Subtracting
        // lng/360 shifts it to local midnight, so 30° east moves it back 0.0833 day.
        double jd0 = c.getTimeInMillis() / 86400000.0 + 2440587.5 - lng / 360.0;

        // وسط النهار تقريبي → تصحيح معادلة الزمن
        double g0 = sun(jd0 + 0.5)[1];
        // A first estimate using the midday equation of time, refined by recomputing at that
        // estimate. With zone 2, lng 30 and eqt 0 it gives 12 + 2 - 2 = 12.0.
        double noon = 12.0 + zone - lng / 15.0 - g0;
        double gn = sun(jd0 + noon / 24.0)[1];
        noon = 12.0 + zone - lng / 15.0 - gn;

        double fajr = noon + angleTime(FAJR[method], 5, jd0, lat, true);
        double sunrise = noon + angleTime(0.833, 6, jd0, lat, true);
        double maghrib = noon + angleTime(0.833, 18, jd0, lat, false);
        double isha = ISHA_MIN[method] ? maghrib + ISHA[method] / 60.0
                : noon + angleTime(ISHA[method], 18, jd0, lat, false);

        double asrDec = sun(jd0 + 15.0 / 24.0)[0];
        double shadow = asrHanafi ? 2.0 : 1.0;
        // Negated because angleTime treats positive angles as below the horizon. With lat 30, decl
        // 10 and shadow 1, atan(1/1.364) puts the sun about 36.2° up.
        double asrAngle = -deg(Math.atan(1.0 / (shadow + Math.tan(rad(Math.abs(lat - asrDec))))));
        double asr = noon + angleTime(asrAngle, 15, jd0, lat, false);

        // خطوط العرض العالية: سُبع الليل
        if (!Double.isNaN(sunrise) && !Double.isNaN(maghrib)) {
            // Wraps across midnight: Maghrib 21.0 and sunrise 4.0 give 7 hours, so a missing Fajr
            // becomes 3.0.
            double night = fix(sunrise - maghrib, 24.0);
            if (Double.isNaN(fajr)) fajr = sunrise - night / 7.0;
            if (Double.isNaN(isha) && !ISHA_MIN[method]) isha = maghrib + night / 7.0;
        }

        double[] t = {fajr, sunrise, noon, asr, maghrib, isha};
        // تقريب للدقيقة + التعديل اليدوي
        for (int i = 0; i < 6; i++) {
            if (!Double.isNaN(t[i])) {
                double add = adj != null ? adj[i] : 0;
                // Adding 1/120 hour (30 s) makes later truncation to minutes round to nearest. NaN
                // times stay NaN, and a non-null adj needs six entries in output order.
                t[i] = fix(t[i] + add / 60.0 + 1.0 / 120.0, 24.0);
            }
        }
        return t;
    }

    /** أسماء طرق الحساب */
    public static final String[] METHODS = {
            "الهيئة المصرية العامة للمساحة",
            "رابطة العالم الإسلامي",
            "أم القرى (مكة)",
            "جامعة العلوم الإسلامية بكراتشي",
            "أمريكا الشمالية",
            "الكويت",
            "قطر"};

    /** اتجاه القبلة بالدرجات عن الشمال */
    public static double qibla(double lat, double lng) {
        double kLat = rad(21.4225), kLng = rad(39.8262);
        double p = rad(lat), dl = kLng - rad(lng);
        double y = Math.sin(dl) * Math.cos(kLat);
        double x = Math.cos(p) * Math.sin(kLat) - Math.sin(p) * Math.cos(kLat) * Math.cos(dl);
        // Initial great-circle bearing to the fixed target coordinates, in degrees clockwise from
        // north within [0, 360).
        return fix(deg(Math.atan2(y, x)), 360);
    }
}
