/*
 * Foreground service that plays the adhan from a raw resource or a custom file. It publishes a
 * static busyUntil time that other code reads through busy(). start() sends the intent, and
 * onStartCommand then posts a silent notification with a stop action and goes foreground. Next it
 * requests transient audio focus, takes a wake lock and prepares a MediaPlayer asynchronously.
 * Completion, an error, focus loss, the stop action or a six-minute timeout all call stopSelf.
 * onDestroy then releases focus, the player and the lock, and starts the grace window.
 */
package com.branevio.ayahwall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

// خدمة أمامية لتشغيل صوت الأذان، مع إشعار سايلنت فيه زرار إيقاف.
public class AdhanService extends Service {
    /**
     * The channel is recreated on each start at low importance with no sound.
     */
    static final String CH = "adhan_play";
    // فترة سماح بعد انتهاء الأذان تفضل الخدمة فيها معتبرة مشغولة
    static final long GRACE_MS = 10000L;
    // لحد إمتى الأذان يعتبر شغّال
    static volatile long busyUntil = 0;
    public static boolean busy() { return System.currentTimeMillis() < busyUntil; }
    // يمد فترة الانشغال لـ ms من دلوقتي على الأقل
    static void hold(long ms) { busyUntil = Math.max(busyUntil, System.currentTimeMillis() + ms); }

    MediaPlayer mp;
    PowerManager.WakeLock wl;
    AudioManager am; AudioFocusRequest afr;
    /**
     * Main-looper handler; the focus listener posts stopSelf here, and the timeout runs here too.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    // وقف الأذان لما فوكس الصوت يضيع (مكالمة مثلًا)
    final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // A duck-only loss (LOSS_TRANSIENT_CAN_DUCK) is not handled, so playback continues in that
        // case.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
         || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            h.post(this::stopSelf);
        }
    };
    final Runnable timeout = new Runnable() { public void run() { stopSelf(); } };

    /**
     * Returns false when starting the service throws, so the caller knows the adhan did not begin.
     */
    public static boolean start(Context c, String prayer, String resKey, boolean custom) {
        Intent i = new Intent(c, AdhanService.class).putExtra("prayer", prayer).putExtra("key", resKey)
            .putExtra("custom", custom);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // زرار الإيقاف على الإشعار
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // With a null intent, prayer is "", key is null and custom is false, so the key check
        // below stops the service.
        String prayer = intent != null ? intent.getStringExtra("prayer") : "";
        String key = intent != null ? intent.getStringExtra("key") : null; // raw resource
        boolean custom = intent != null && intent.getBooleanExtra("custom", false);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH, "تشغيل الأذان", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null); ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Distinct request codes 50 and 51 keep the stop and open PendingIntents from replacing
        // each other.
        PendingIntent stopPi = PendingIntent.getService(this, 50,
            new Intent(this, AdhanService.class).setAction("STOP"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 51,
            new Intent(this, MainActivity.class).putExtra("tab", 3),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("حان وقت صلاة " + prayer)
            .setContentText("اضغط لإيقاف الأذان")
            .setContentIntent(open)
            .addAction(0, "إيقاف", stopPi)
            .setOngoing(true).setSilent(true)
            .build();
        // If going foreground throws, the service stops quietly instead of playing without a
        // notification.
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(60, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(60, n);
        } catch (Throwable t) { stopSelf(); return START_NOT_STICKY; } // ممنوع التشغيل → سكوت هادي
        // Covers the prepare interval and is extended to the clip length once the player is ready.
        hold(5000); // ٥ ثواني مبدئيًا لحد ما الصوت يجهز

        // طلب فوكس الصوت مؤقتًا طول الأذان
        try {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                afr = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(aa).setOnAudioFocusChangeListener(focusListener).build();
                // The focus result is ignored, so playback proceeds even if focus is denied.
                am.requestAudioFocus(afr);
            } else {
                am.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Throwable ignored) {}
        // قفلة تكفي الأذان كله — تتحرر في onDestroy لو الصوت خلص بدري.
        try {
            wl = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ayahwall:adhan");
            // 370000 ms is six minutes plus ten seconds, just longer than the six-minute timeout
            // below.
            wl.acquire(370000);
        } catch (Throwable ignored) {}

        try {
            // Releases a player left from an earlier start, so a repeated start replaces the
            // sound.
            if (mp != null) { mp.release(); mp = null; }
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            if (custom) {
                mp.setDataSource(PPrefs.customFile(this).getAbsolutePath());
            } else {
                if (key == null) { stopSelf(); return START_NOT_STICKY; }
                mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + key));
            }
            mp.setOnPreparedListener(p -> { try {
                // مدّ فترة الانشغال لطول الصوت
                hold(Math.max(3000, p.getDuration() + 1500));
                p.start();
            } catch (Throwable t) { stopSelf(); } });
            mp.setOnCompletionListener(p -> stopSelf());
            mp.setOnErrorListener((p, w, e) -> { stopSelf(); return true; });
            mp.prepareAsync();
            // Removing the callback first resets the timer on a repeated start instead of stacking
            // two timeouts.
            h.removeCallbacks(timeout); h.postDelayed(timeout, 6 * 60 * 1000); // حماية لو الملف معطوب ومفيش أخطاء
        } catch (Throwable t) { stopSelf(); }
        return START_NOT_STICKY; // مفيش إعادة تشغيل تلقائي
    }

    @Override public void onDestroy() {
        // فترة سماح بعد الأذان لمدة GRACE_MS
        busyUntil = System.currentTimeMillis() + GRACE_MS;
        // رجّع الصوت/الفوكس للنظام
        try { if (am != null) { if (Build.VERSION.SDK_INT >= 26 && afr != null) am.abandonAudioFocusRequest(afr); else am.abandonAudioFocus(focusListener); } } catch (Throwable ignored) {}
        afr = null; am = null;
        h.removeCallbacks(timeout);
        if (mp != null) { try { mp.stop(); } catch (Throwable ignored) {} try { mp.release(); } catch (Throwable ignored) {} mp = null; }
        // isHeld is checked because the timed lock may already have expired.
        if (wl != null && wl.isHeld()) { try { wl.release(); } catch (Throwable ignored) {} }
        wl = null;
        super.onDestroy();
    }
}
