package com.selrarel.cinderellarun;

import android.app.Application;
import android.content.Context;

/**
 * Gives every part of the game the application context and the running activity.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    static MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }
}
