/*
 * Static front end for game sound. It owns one shared SoundPoolWrapper, created on first use, and
 * loads sounds into it. It also caches the music stream volume as a 0 to 1 fraction, which
 * SoundPoolWrapper multiplies into every play volume. Creating an instance refreshes that volume
 * and reads the saved music volume preference.
 */
package com.selrarel.cinderellarun;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.selrarel.cinderellarun.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound ids are static so that sounds are not loaded twice.
 */
public class SoundManager {

    public static int musicSoundId = -1;
    public static int clickSoundId = -1;
    public static int winSoundId = -1;
    static SoundPoolWrapper soundPool;


    static float systemVolume;

    /**
     * Stream limits for the shared pool: the first before Ice Cream Sandwich, the second from then
     * on. They are read only when the pool is created.
     */
    public static int legacyStreams = 2;
    public static int modernStreams = 5;

    static List<Integer> loadedSoundIds = new ArrayList<Integer>();

    private float musicVolume;

    public SoundManager() {
        readSystemVolume();
        musicVolume = Prefs.getFloat("musicVolume", MyApplication.getAppContext());
    }

    /**
     * Returns an index into the wrapper's sound list, not a SoundPool id; the duration of 0 makes
     * the wrapper measure the sound itself.
     */
    public static int loadSound(int resId) {
        return getSoundPool().loadSound(resId, 1, 0);

    }

    /**
     * 0-1
     */
    public static void readSystemVolume() {
        AudioManager audioManager = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Current volume over maximum volume: 6 of 15 gives 0.4.
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    static SoundPoolWrapper getSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPoolWrapper(legacyStreams, modernStreams);
        }
        return soundPool;
    }

    public void playSound(int soundIndex, final float volume, int priority) {
        try {
            // Reads the field directly, so the pool exists only after a sound has been loaded;
            // before that the failure is caught and logged.
            soundPool.playSound(soundIndex, volume, priority);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("ERROR", "cant play sound " + soundIndex);
        }
    }

    public float getSystemVolume() {
        return systemVolume;
    }
}
