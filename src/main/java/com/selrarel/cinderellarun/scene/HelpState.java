/*
 * A fragment whose callbacks all do nothing: it reports no screen on entry, draws nothing, and
 * ignores every touch and back, so the host's state never changes because of it.
 */
package com.selrarel.cinderellarun.scene;

/**
 * A screen the controller keeps; nothing leads to it yet.
 */
public class HelpState extends Fragment {
    HelpState(GameController host) {
    }

    @Override
    void enter() {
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

    @Override
    public void goBack() {
    }
}
