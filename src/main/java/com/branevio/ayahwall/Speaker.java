package com.branevio.ayahwall;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Random;

/** The short voice clip after a reminder card: the basmala or the salawat, as Prefs.rVoice chooses. */
public class Speaker {
    static final String[] BAS = {"bas_1", "bas_2", "bas_3", "bas_4", "bas_5"};
    static final String[] SAL = {"sal_1", "sal_2"};
    static final Random RND = new Random();
    static MediaPlayer player;

    /** The recordings of a voice (an index into Prefs.R_VOICES); none for "off". */
    static String[] clips(int voice) { return voice == 1 ? BAS : voice == 2 ? SAL : new String[0]; }

    public static synchronized void speak(Context c) {
        String[] clips = clips(Prefs.rVoice(c));
        // never over the adhan, and quiet in silent or vibrate mode unless asked to be loud
        if (!Prefs.rSpeak(c) || clips.length == 0 || AdhanService.busy()) return;
        boolean loud = Prefs.rLoud(c);
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (!loud && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        int v = Prefs.rVar(c);
        String key = clips[v >= 0 && v < clips.length ? v : RND.nextInt(clips.length)];
        try {
            if (player != null) player.release();
            player = new MediaPlayer();
            // the alarm stream is the one that sounds in silent mode
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(loud ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(c, Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + key));
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            if (player != null) player.release();
            player = null;
        }
    }
}
