package com.selrarel.cinderellarun.util;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * Returns a new mutable bitmap, or null when it can't be made (out of memory, or an invalid
     * size such as 0).
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
