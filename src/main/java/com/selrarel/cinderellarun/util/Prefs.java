package com.selrarel.cinderellarun.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's single preferences file, "prefs". Writes are asynchronous
 * (apply), but later reads in the same process already see them.
 */
public class Prefs {
    private static final String FILE_NAME = "prefs";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never stored.
     */
    public static Integer getInt(String key, Context context) {
        SharedPreferences prefs = get(context);
        if (!prefs.contains(key)) {
            return null;
        }
        return prefs.getInt(key, 0);
    }

    public static void putInt(String key, Context context, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 when the key was never stored.
     */
    public static float getFloat(String key, Context context) {
        return get(context).getFloat(key, 0);
    }

    public static void putFloat(String key, Context context, float value) {
        get(context).edit().putFloat(key, value).apply();
    }

    /**
     * Returns null when the key was never stored.
     */
    public static String getString(String key, Context context) {
        return get(context).getString(key, null);
    }

    public static void putString(String key, Context context, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
