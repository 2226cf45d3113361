/*
 * Shows one pulsing resume button over the paused game. Hover sets its highlight, a tap inside it
 * switches the host to the play screen, and every tap then clears the highlight, while goBack
 * switches to the play state instead.
 */
package com.selrarel.cinderellarun.scene;

import android.util.Log;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.mesh.DisplayConfig;

public class PauseScreen extends Fragment {
    private GameController host;
    private ResumeButton resumeButton;

    PauseScreen(GameController host) {
        this.host = host;
        resumeButton = new ResumeButton();
    }

    void enter() {
        Log.i("TMP", "nextFragment= Pause");
        MyApplication.getMainActivity().getCrashReporter().logScreen("Pause");
    }

    void onMove(float x, float y, long time) {

    }

    /**
     * deselectAll runs even after a hit, so the button never stays highlighted once tapped.
     */
    void onClick(float x, float y) {

        if (resumeButton.contains(x, y))
            resumeButton.onClick();

        deselectAll();
    }

    void onSelect(float x, float y) {
        resumeButton.setSelected(resumeButton.contains(x, y));
    }

    void deselectAll() {
        resumeButton.setSelected(false);

    }

    void draw() {
        resumeButton.draw();
    }

    void start() {
        resumeButton.layout();
    }

    void stop() {
    }

    void onStart() {
    }

    public void goBack() {
        host.setPendingState(host.playState);
    }

    private class ResumeButton extends UiButton {

        DisplayConfig.MeshMaterial sprite;
        float pulsePeriodX = 500f;
        float pulsePeriodY = 500f;

        private ResumeButton() {
            super(host.viewport, null);
            // Normal and highlighted states use the viewport's shared button backgrounds.
            background.texture = host.viewport.button0Background;
            highlight.texture = host.viewport.button1Background;
        }

        /**
         * The millisecond clock is wrapped to one cycle of 2π·500 ms, about 3.14 s, before
         * dividing by 500, so the angle stays within 0 to 2π. In landscape the size swings between
         * 0.18 and 0.22; in portrait the width swings between 0.47 and 0.53 and the height between
         * 0.09 and 0.11.
         */
        public void layout() {
            if (sprite == null) {
                float[] labelAspect = new float[1];
                sprite = host.viewport.textures.new TextTexture(MyApplication.getAppContext().getString(R.string.resume), host.viewport.fontSize * 2, -1, labelAspect, host.viewport.fontSize * 2);
                this.labelWidth = labelAspect[0];
                this.label.texture = sprite;
            }
            // size pulses slightly over time
            if (host.viewport.aspect > 1) {
                x = 0.5f;
                y = 0.5f;
                width = (float) (0.2f + 0.02d * Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodX) / pulsePeriodX));
                height = (float) (0.2f + 0.02d * Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodY) / pulsePeriodY));

            } else {
                x = 0.5f;
                y = 0.4f;
                width = (float) (0.5d + 0.03d * Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodX) / pulsePeriodX));
                height = (float) (0.1f + 0.01d * Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodY) / pulsePeriodY));
            }

            super.layout();

        }

        @Override
        public void onClick() {
            // Moves to playScreen, whereas goBack moves to playState.
            host.setPendingState(host.playScreen);
            Log.d("TMP","StartButton click");

        }

        /**
         * Laying out again on every frame is what animates the pulse.
         */
        @Override
        public void draw() {
            layout();
            super.draw();

        }

    }
}
