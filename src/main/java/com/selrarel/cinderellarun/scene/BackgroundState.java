/*
 * A fragment that shows no widgets and ignores touches and back; entering it only reports the
 * screen name "Finished" to the crash reporter.
 */
package com.selrarel.cinderellarun.scene;

import com.selrarel.cinderellarun.MyApplication;

/**
 * Shown while a won or lost level counts down: no widgets, only the scene behind.
 */
public class BackgroundState extends Fragment {
    BackgroundState(GameController host) {
    }

    @Override
    void enter() {
        MyApplication.getMainActivity().getCrashReporter().logScreen("Finished");
    }

    @Override
    void onSelect(float x, float y) {
    }

    @Override
    void onMove(float x, float y, long time) {
    }

    @Override
    void draw() {
    }

    @Override
    void onClick(float x, float y) {
    }

    @Override
    void start() {
    }

    @Override
    void onStart() {
    }

    @Override
    void stop() {
    }

    @Override
    void deselectAll() {
    }

    /**
     * Back does nothing here, so the host keeps this state until something else switches it.
     */
    @Override
    public void goBack() {
    }
}
