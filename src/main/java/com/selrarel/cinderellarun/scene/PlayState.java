package com.selrarel.cinderellarun.scene;

import android.util.Log;

import com.selrarel.cinderellarun.MainActivity;
import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;

import java.util.ArrayList;

/**
 * The screen after loading and after every back: the total stars and the ways on to the level,
 * the paint screen and the rates. Back leads to the exit screen.
 */
public class PlayState extends Fragment {
    private GameController host;
    public TextLabel starsLabel;
    private final ArrayList<UiButton> widgets = new ArrayList<>();

    PlayState(GameController host) {
        this.host = host;
        starsLabel = new TextLabel(host.viewport);
        widgets.add(new ScreenButton(R.string.play, 0));
        widgets.add(new ScreenButton(R.string.paint, 1));
        widgets.add(new ScreenButton(R.string.rates, 2));
    }

    /**
     * Leads to the screen its text names. Screens are looked up on click, since the controller
     * creates them after this one.
     */
    private class ScreenButton extends UiButton {
        private final int textId;
        private final int index;

        private ScreenButton(int textId, int index) {
            super(host.viewport, null);
            this.textId = textId;
            this.index = index;
        }

        @Override
        public void layout() {
            if (label.texture == null) {
                float[] textSize = new float[]{0};
                label.texture = host.viewport.textures.new TextTexture(MyApplication.getAppContext().getString(textId), host.viewport.fontSize * 2, -1, textSize, host.viewport.fontSize * 2);
                labelWidth = textSize[0];
            }
            if (host.viewport.aspect > 1) {
                width = 0.25f;
                height = 0.15f;
            } else {
                width = 0.5f;
                height = 0.1f;
            }
            x = 0.5f;
            y = 0.45f + index * height * 1.2f;
            super.layout();
        }

        @Override
        public void onClick() {
            if (textId == R.string.play) host.setPendingState(host.pauseScreen);
            else if (textId == R.string.paint) host.setPendingState(host.paintScreen);
            else host.setPendingState(host.menuState);
        }
    }

    @Override
    void enter() {
        Log.i("TMP", "nextFragment= PlayState");
        MyApplication.getMainActivity().getCrashReporter().logScreen("PlayState");
        // Reached after loading and after every won level, so the total sent is fresh; the rates
        // come back to the menu, which exists by now.
        MyApplication.getMainActivity().rateDownloader.startDownload();
    }

    @Override
    void onSelect(float x, float y) {
        for (UiButton widget : widgets) {
            widget.setSelected(widget.contains(x, y));
        }
    }

    @Override
    void onMove(float x, float y, long time) {
    }

    @Override
    void draw() {
        starsLabel.draw();
        for (UiButton widget : widgets) {
            widget.draw();
        }
    }

    @Override
    void onClick(float x, float y) {
        for (UiButton widget : widgets) {
            if (widget.contains(x, y)) {
                widget.onClick();
            }
        }
        deselectAll();
    }

    @Override
    void start() {
        starsLabel.text = "" + MainActivity.getTotalStars();
        starsLabel.x = 0.5f;
        starsLabel.y = 0.2f;
        starsLabel.width = 0.3f;
        starsLabel.height = 0.1f;
        starsLabel.layout();
        for (UiButton widget : widgets) {
            widget.layout();
        }
    }

    @Override
    void onStart() {
    }

    @Override
    void stop() {
    }

    @Override
    void deselectAll() {
        for (UiButton widget : widgets) {
            widget.setSelected(false);
        }
    }

    @Override
    public void goBack() {
        host.setPendingState(host.exitState);
    }
}
