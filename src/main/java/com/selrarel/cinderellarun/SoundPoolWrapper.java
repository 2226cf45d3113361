/*
 * Wraps a SoundPool and enforces its own stream limit by priority. loadSound records each sound's
 * id and duration. playSound first stops streams whose recorded duration has passed. If the limit
 * is still reached, it stops the lowest-priority stream, or drops the new sound when even that
 * stream outranks it, and then starts the new stream. Expiry is judged from the stored duration
 * and each stream's start time, not from SoundPool itself.
 */
package com.selrarel.cinderellarun;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPoolWrapper {

    private SoundPool soundPool;

    private final ArrayList<LoadedSound> sounds = new ArrayList<LoadedSound>();
    private final CopyOnWriteArrayList<ActiveStream> activeStreams = new CopyOnWriteArrayList<ActiveStream>();
    private int maxStreams;

    /**
     * Picks the stream limit by platform level, then builds the pool with the Lollipop builder
     * when available and with the deprecated constructor otherwise.
     */
    public SoundPoolWrapper(int legacyMaxStreams, int newMaxStreams) {
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                maxStreams = legacyMaxStreams;
            } else {
                maxStreams = newMaxStreams;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) createLegacyPool();
            else createModernPool();


        }
    }

    @SuppressLint("NewApi")
    private void createModernPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    @SuppressWarnings("deprecation")
    private void createLegacyPool() {
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Walks backwards because stop removes the stream from the list. A 1000 ms sound started 1200
     * ms ago is stopped and removed here.
     */
    private void releaseFinished() {
        for (int i = activeStreams.size() - 1; i >= 0; i--) {
            ActiveStream activeStream = activeStreams.get(i);
            long duration = System.currentTimeMillis() - activeStream.startTime;
            if (duration > activeStream.sound.durationMs) {
                activeStream.stop();
            }
        }
    }

    /**
     * Loads a raw sound resource and returns its index in the sound list.
     *
     * @param resId    raw resource id
     * @param priority sound priority
     * @param duration duration in ms; read from the resource when not positive
     */
    public int loadSound(int resId, int priority, int duration) {
        // SoundPool.load gets priority 0; the priority argument is only stored in the LoadedSound.
        int soundId = getSoundPool().load(MyApplication.getAppContext(), resId, 0);
        if (duration <= 0) duration = (int) SoundDurationReader.getSoundDuration(MyApplication.getAppContext(), resId);
        // Falls back to 1000 ms when measuring fails, so the stream still expires.
        if (duration <= 0) duration = 1000;
        Log.d("load loadedSound", "duration=" + duration);
        LoadedSound loadedSound = new LoadedSound(soundId, priority, duration);
        sounds.add(loadedSound);
        // LoadedSound keeps identity equality, so this is the position just appended, the old list
        // size.
        return sounds.indexOf(loadedSound);

    }

    SoundPool getSoundPool() {
        return soundPool;
    }

    public void playSound(int index, float volume, int priority) {
        releaseFinished();

        LoadedSound sound = sounds.get(index);

        // With a limit of 5 and streams of priority 3, 1, 2, 1, 4, the first priority-1 stream is
        // the lowest. A new priority-1 sound replaces it, because ties give way, but a priority-0
        // sound is dropped. The priority compared is the one passed to playSound.
        if (activeStreams.size() >= maxStreams) {

            ActiveStream leastPriorityStream = activeStreams.get(0);

            for (int i = 1; i < activeStreams.size(); i++) {
                if (activeStreams.get(i).streamPriority < leastPriorityStream.streamPriority) {
                    leastPriorityStream = activeStreams.get(i);
                }
            }

            if (leastPriorityStream.streamPriority > priority) return;

            else leastPriorityStream.stop();
        }

        ActiveStream stream = new ActiveStream(sound, priority);
        stream.start(volume);
    }

    public class LoadedSound {
        final int soundId;
        final int priority;
        final int durationMs;

        public LoadedSound(int soundId, int priority, int durationMs) {
            this.soundId = soundId;
            this.priority = priority;
            this.durationMs = durationMs;
        }
    }

    class ActiveStream {
        LoadedSound sound;
        int streamId;
        int streamPriority;
        long startTime;

        ActiveStream(LoadedSound sound, int streamPriority) {
            this.sound = sound;
            this.streamPriority = streamPriority;
        }

        public void stop() {
            SoundManager.getSoundPool().getSoundPool().stop(streamId);
            synchronized (activeStreams) {
                activeStreams.remove(this);
            }
        }

        /**
         * The stream is registered before it plays and its start time is stamped after, all under
         * the lock. Both channels get volume times system volume, so 0.5 at 0.4 plays at 0.2, once
         * and at normal rate.
         */
        void start(float volume) {
            synchronized (activeStreams) {
                activeStreams.add(this);
                streamId = SoundManager.getSoundPool().getSoundPool().play(sound.soundId,
                        volume * SoundManager.systemVolume,
                        volume * SoundManager.systemVolume,
                        streamPriority, 0, 1);
                startTime = System.currentTimeMillis();
            }
        }
    }

}
