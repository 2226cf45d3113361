/*
 * Measures a sound's length in milliseconds by preparing a throwaway MediaPlayer on it and reading
 * its duration. The source may be a raw resource id given as an Integer, a path String or a File.
 */
package com.selrarel.cinderellarun;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

public class SoundDurationReader {

    /**
     * return duration in ms
     */
    public static long getSoundDuration(Context context, Object mediaFile) {

        // Stays 0 for any other type, for null, or when opening or preparing fails;
        // SoundPoolWrapper.loadSound then falls back to 1000 ms.
        long duration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            Class<?> c = mediaFile.getClass();

            if (c == Integer.class) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd((Integer) mediaFile);

                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (c == String.class) {
                mp.setDataSource((String) mediaFile);
            } else if (c == File.class) {
                mp.setDataSource(((File) mediaFile).getAbsolutePath());
            }

            mp.prepare();
            duration = mp.getDuration();
        } catch (Exception e) {

        } finally {
            // The player is released in the finally block, so it is freed even when prepare
            // throws.
            mp.release();
        }

        return duration;
    }

}
