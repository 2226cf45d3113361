/*
 * Builds one text label from the current level and a list of rate entries, and draws it centred
 * over most of the viewport. The level is shown one-based, followed by one line per entry. Level
 * and list arrive through setters, possibly from other threads. The text is rebuilt and laid out
 * on every draw, so any change shows at the next frame. Back asks the host to switch to its play
 * state.
 */
package com.selrarel.cinderellarun.scene;

import android.util.Log;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.RateDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * The current level and the leaderboard downloaded by RateDownloader, one place a line. Both are
 * set from other threads and shown at the next frame. Back returns to PlayState.
 */
public class MenuState extends Fragment {
    private GameController host;
    private final TextLabel ratesLabel;
    private volatile int currentLevel;
    /**
     * setRates swaps the whole reference; it starts empty, so text() gives only the level line
     * until a list arrives.
     */
    private volatile List<RateDownloader.RateConnection.RateEntry> rates = new ArrayList<>();

    MenuState(GameController host) {
        this.host = host;
        ratesLabel = new TextLabel(host.viewport);
        // The starting level is read from the scene current when the host builds this fragment;
        // later changes come through setCurrentLevel.
        currentLevel = MyApplication.getMainActivity().getCurrentScene().levelIndex;
    }

    public void setCurrentLevel(int level) {
        currentLevel = level;
    }

    public void setRates(List<RateDownloader.RateConnection.RateEntry> rates) {
        this.rates = rates;
    }

    public String text() {
        StringBuilder text = new StringBuilder(MyApplication.getAppContext().getString(R.string.level, currentLevel + 1));
        for (RateDownloader.RateConnection.RateEntry entry : rates) {
            // Each entry adds a line "id. label  rate", in list order with no sorting here; for
            // example id 2, label Bob and rate 35 give "2. Bob  35".
            text.append('\n').append(entry.id).append(". ").append(entry.label).append("  ").append(entry.rate);
        }
        return text.toString();
    }

    @Override
    void enter() {
        Log.i("TMP", "nextFragment= Menu");
        MyApplication.getMainActivity().getCrashReporter().logScreen("Menu");
    }

    @Override
    void onSelect(float x, float y) {
    }

    @Override
    void onMove(float x, float y, long time) {
    }

    @Override
    void draw() {
        // Re-laid out every frame, so new rates show at once.
        start();
        ratesLabel.draw();
    }

    @Override
    void onClick(float x, float y) {
    }

    @Override
    void start() {
        ratesLabel.text = text();
        ratesLabel.x = 0.5f;
        ratesLabel.y = 0.5f;
        ratesLabel.width = 0.9f;
        ratesLabel.height = 0.8f;
        ratesLabel.layout();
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
        host.setPendingState(host.playState);
    }
}
