/*
 * Draws a compass whose needle turns from the phone's true-north heading toward the qibla bearing,
 * and buzzes once when the phone comes to face it. Attaching to a window calls start(), which
 * registers for the rotation-vector sensor or, without one, the accelerometer and magnetometer
 * together; detaching calls stop(). Each sensor event turns the reading into a magnetic azimuth,
 * adds the declination from setLocation, smooths it into heading and updates the aligned and armed
 * flags, then asks for onDraw and updateStatus, which both compare heading with qibla. The buzz
 * setting lives in the same "ayahwall" preferences file as Prefs.
 */
package com.branevio.ayahwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

/* compass with the kaaba needle. pointing at the qibla makes a small buzz.
   works off the rotation-vector sensor (falls back to accelerometer + mag if
   the phone doesn't have one). */
public class QiblaView extends View implements SensorEventListener {
    /**
     * qibla is the target bearing in degrees and decl the declination added to every azimuth;
     * setLocation sets both.
     */
    double qibla;
    float heading = 0, decl;
    /**
     * have turns true at the first heading; aligned means within 3 degrees; armed permits the next
     * buzz and buzz() clears it; ok and listening record whether registration succeeded.
     */
    boolean have = false, aligned = false, listening = false, ok = false, armed = true;
    /**
     * -1 until onAccuracyChanged reports, matching neither low-accuracy constant, so no
     * calibration warning shows at first.
     */
    int accuracy = -1;
    long declAt = 0, lastBuzz = 0;
    TextView status;
    int txt, green = 0xFF4F6F3A, acc;
    /**
     * Each reading moves heading 18% of the way toward the new value.
     */
    private static final float ALPHA = 0.18f;

    final float[] rMat = new float[9], orientation = new float[3];
    /**
     * Used only by the fallback path, which needs one reading of each sensor before a rotation
     * matrix can be built.
     */
    final float[] accV = new float[3], magV = new float[3];
    boolean haveAcc = false, haveMag = false;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    SensorManager sm;
    Sensor rot, accS, magS;

    public QiblaView(Context c, int txtColor, int accColor) {
        super(c);
        txt = txtColor;
        acc = accColor;
        sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        setLocation();
    }

    /**
     * Fills the label right away instead of waiting for the next sensor event.
     */
    public void setStatus(TextView t) { status = t; updateStatus(); }

    static SharedPreferences sp(Context c) { return c.getSharedPreferences("ayahwall", Context.MODE_PRIVATE); }
    public static boolean buzzOn(Context c) { return sp(c).getBoolean("qBuzz", true); }
    public static void setBuzz(Context c, boolean v) { sp(c).edit().putBoolean("qBuzz", v).apply(); }

    void setLocation() {
        // loc[0] and loc[1] go to GeomagneticField as latitude and longitude, at altitude 0 and
        // the current time.
        double[] loc = PPrefs.location(getContext());
        qibla = PrayerCalc.qibla(loc[0], loc[1]);
        // true-north correction
        decl = new GeomagneticField((float) loc[0], (float) loc[1], 0, System.currentTimeMillis()).getDeclination();
        declAt = System.currentTimeMillis();
    }

    public boolean start() {
        // A repeat call while registered returns the earlier result without registering again.
        if (listening) return ok;
        rot = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        ok = rot != null && sm.registerListener(this, rot, SensorManager.SENSOR_DELAY_UI);
        if (!ok) { // no rotation vector: accelerometer + magnetometer fusion
            accS = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magS = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // The fallback needs both sensors; if either is missing, ok stays false and
            // updateStatus shows the no-compass message.
            ok = accS != null && magS != null
                    && sm.registerListener(this, accS, SensorManager.SENSOR_DELAY_UI)
                    && sm.registerListener(this, magS, SensorManager.SENSOR_DELAY_UI);
        }
        listening = ok;
        return ok;
    }

    public void stop() {
        // unregisterListener(this) drops every sensor this view registered, whichever path start()
        // took.
        if (sm != null) sm.unregisterListener(this);
        listening = false;
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    /**
     * Java's % keeps the sign, so negatives are shifted up: norm(-30) is 330 and norm(725) is 5.
     */
    static float norm(float d) { d %= 360f; return d < 0 ? d + 360f : d; }
    /**
     * Signed shortest turn from b to a, in (-180, 180]: diff(10, 350) is 20 and diff(350, 10) is
     * -20.
     */
    static float diff(float a, float b) { float d = norm(a - b); return d > 180 ? d - 360 : d; }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rMat, e.values);
        } else if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(e.values, 0, accV, 0, 3); haveAcc = true;
            // getRotationMatrix returns false when it cannot build a matrix (for example in free
            // fall), and then the event is dropped.
            if (!haveMag || !SensorManager.getRotationMatrix(rMat, null, accV, magV)) return;
        } else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(e.values, 0, magV, 0, 3); haveMag = true;
            if (!haveAcc || !SensorManager.getRotationMatrix(rMat, null, accV, magV)) return;
        } else return;
        SensorManager.getOrientation(rMat, orientation);
        // orientation[0] is the azimuth in radians, measured from magnetic north.
        float az = norm((float) Math.toDegrees(orientation[0])); // azimuth from magnetic north
        // declination changes slowly; refresh every minute so we stay true-north
        if (System.currentTimeMillis() - declAt > 60000) setLocation();
        float a = norm(decl + az);                        // now true-north
        if (!have) { heading = a; have = true; }
        else {
            // Blending along the shortest arc makes crossing north work: heading 350 and reading
            // 10 give d = 20 and heading 353.6.
            float d = diff(a, heading);
            if (Math.abs(d) > 90) heading = a;            // big jerk: snap, don't spin around
            else heading = norm(heading + ALPHA * d);
        }
        // Alignment starts within 3 degrees, but armed only comes back beyond 8, so wobbling at
        // the 3 degree edge cannot buzz again until the phone swings past 8.
        boolean nowAligned = Math.abs(diff((float) qibla, heading)) <= 3f;
        if (nowAligned && !aligned) { aligned = true; if (armed) buzz(); }
        if (!nowAligned && aligned) aligned = false;
        if (Math.abs(diff((float) qibla, heading)) > 8f) armed = true; // re-arm once you move away
        invalidate();
        updateStatus();
    }

    void buzz() {
        // When buzzing is off, or within 4 seconds of the last buzz, the method returns before
        // clearing armed, so a later alignment can still buzz.
        if (!buzzOn(getContext())) return;
        if (System.currentTimeMillis() - lastBuzz < 4000) return; // never machine-gun it
        // Disarms before the vibrator check, so a phone without a vibrator still counts as having
        // buzzed.
        armed = false;
        lastBuzz = System.currentTimeMillis();
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // VibrationEffect arrived in API 26; older versions take the 45 ms length directly.
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(45);
        } catch (Throwable ignored) {}
    }

    @Override public void onAccuracyChanged(Sensor s, int a) { accuracy = a; updateStatus(); }

    void updateStatus() {
        if (status == null) return;
        // Checks run in order (no sensor, weak accuracy, no reading yet, then the angle) and the
        // first that applies sets the text.
        if (!ok) {
            status.setText("الموبايل مفيهوش حساس بوصلة. اتجاه القبلة بالدرجات فوق من الشمال الحقيقي.");
            return;
        }
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            status.setText("دقّة البوصلة ضعيفة: حرّك الموبايل على شكل ٨ وابعد عن المعادن والمغناطيس.");
            status.setTextColor(acc);
            return;
        }
        if (!have) { status.setText("ثبّت الموبايل أفقي لحظة..."); status.setTextColor(txt); return; }
        // Positive d means the qibla lies clockwise of the heading and picks the first word; qibla
        // 135 with heading 100 gives d = 35, shown rounded as 35 degrees.
        float d = diff((float) qibla, heading);
        if (Math.abs(d) <= 3) { status.setText("أنت على القبلة"); status.setTextColor(green); }
        else {
            String dir = d > 0 ? "يمين" : "شمال";
            status.setText("لف الموبايل " + dir + " حوالي " + Math.round(Math.abs(d)) + "°");
            status.setTextColor(txt);
        }
    }

    @Override protected void onDraw(Canvas c) { // the whole compass: dial + Kaaba needle
        float w = getWidth(), h = getHeight();
        // The radius is half the shorter side less a 12 px margin, keeping the ring inside the
        // view.
        float cx = w / 2f, cy = h / 2f, R = Math.min(w, h) / 2f - 12f;

        // Keeps the RGB of the text color and replaces its alpha with 0x55.
        int dial = (txt & 0x00FFFFFF) | 0x55000000;       // ring + ticks follow the text color
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(dial);
        c.drawCircle(cx, cy, R, paint);
        paint.setStrokeWidth(2f);
        // Draws 24 ticks, one every 15 degrees, each at the top after rotating about the center;
        // save and restore stop the rotations from adding up, and multiples of 90 get longer, more
        // opaque marks.
        for (int deg = 0; deg < 360; deg += 15) {
            boolean card = deg % 90 == 0;
            c.save();
            c.rotate(deg, cx, cy);
            paint.setColor(card ? (txt & 0x00FFFFFF) | 0x88000000 : dial);
            float len = card ? 18f : 9f;
            c.drawLine(cx, cy - R, cx, cy - R + len, paint);
            c.restore();
        }

        paint.setStyle(Paint.Style.FILL);                 // fixed top marker = your facing
        paint.setColor(aligned ? green : (acc & 0x00FFFFFF) | 0xAA000000);
        path.reset();
        // A small triangle hanging down from the top of the ring.
        path.moveTo(cx - R * 0.055f, cy - R);
        path.lineTo(cx + R * 0.055f, cy - R);
        path.lineTo(cx, cy - R + R * 0.075f);
        path.close();
        c.drawPath(path, paint);

        // Rotating by the signed difference puts the needle straight up, under the fixed marker,
        // exactly when heading equals qibla; before the first reading it stays upright.
        float rel = have ? diff((float) qibla, heading) : 0f; // the needle: an arrow toward the kaaba
        c.save();
        c.rotate(rel, cx, cy);

        float tip = cy - R + R * 0.30f;                   // arrow head, pointing out at the ring
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(aligned ? green : 0xFFC9A646);
        path.reset();
        path.moveTo(cx, tip);
        path.lineTo(cx - R * 0.09f, cy);
        path.lineTo(cx + R * 0.09f, cy);
        path.close();
        c.drawPath(path, paint);

        // A square of side 0.17R, centered 0.55 of a side above the arrow tip.
        float s = R * 0.17f, bx = cx, by = tip - s * 0.55f; // the little Kaaba on the tip
        paint.setColor(aligned ? green : 0xFF2E2E2E);
        c.drawRoundRect(bx - s / 2, by - s / 2, bx + s / 2, by + s / 2, s * 0.12f, s * 0.12f, paint);
        paint.setColor(0xFFE8D9A8);                       // gold sash
        c.drawRect(bx - s / 2, by - s * 0.16f, bx + s / 2, by + s * 0.02f, paint);
        paint.setColor(0xFFF3F1E4);                       // white door
        c.drawRect(bx - s * 0.10f, by + s * 0.10f, bx + s * 0.10f, by + s / 2, paint);

        paint.setColor(aligned ? green : (acc & 0x00FFFFFF) | 0xCC000000); // hub dot at the center
        c.drawCircle(cx, cy, R * 0.05f, paint);
        // Pops the needle rotation pushed before the arrow was drawn.
        c.restore();
    }
}
