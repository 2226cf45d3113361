/*
 * Shows the left and right steering arrows while a level is played. enter logs the level index and
 * starts the music. draw shows the arrows only for control types that include buttons, and each
 * arrow lays itself out again every frame so its tint follows the runner's current direction. The
 * touch handlers here do nothing.
 */
package com.selrarel.cinderellarun.scene;

import android.util.Log;

import com.selrarel.cinderellarun.MainActivity;
import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.SoundManager;
import com.selrarel.cinderellarun.Track;
import com.selrarel.cinderellarun.mesh.ShaderPrograms;

public class PlayScreen  extends Fragment {
    private GameController host;
    private PlayRightButton rightButton;
    private PlayLeftButton leftButton;

    PlayScreen(GameController host){
        this.host =host;
        rightButton = new PlayRightButton();
        leftButton = new PlayLeftButton();
    }

    void enter() {
        Log.i("TMP","nextFragment= Play");
        MyApplication.getMainActivity().getCrashReporter().logScreen("Play level"+MyApplication.getMainActivity().getCurrentScene().levelIndex);
        MyApplication.getMainActivity().playSound(SoundManager.musicSoundId);
    }

    void onMove(float x, float y, long time) {

    }

    void onClick(float x, float y) {

    }

    void onSelect(float x, float y) {

    }

    void deselectAll() {

    }

    void draw() {
        // With any other control type nothing is drawn, though start still lays both arrows out.
        if (MainActivity.controlType==MainActivity.ControlType.buttons||MainActivity.controlType==MainActivity.ControlType.buttonsAndSwipes){
            rightButton.draw();
            leftButton.draw();
        }
    }

    void start() {
        rightButton.layout();
        leftButton.layout();
    }

    void stop() {

    }

    void onStart() {

    }

    public void goBack(){
        host.setPendingState(host.playState);
    }

    private class PlayRightButton extends UiButton {

        private PlayRightButton() {
            super(host.viewport, host.viewport.textures.new DrawableMaterial(R.drawable.button_r));
            background = null;
            highlight = null;
        }

        /**
         * The current scene's gameField must be a Track.Runner, or the cast throws
         * ClassCastException. The arrow is tinted green while the runner goes right and white
         * otherwise, changing only the red, green and blue of the label color.
         */
        public void layout() {


            if (((Track.Runner) MyApplication.getMainActivity().getCurrentScene().gameField).goingRight) {
                label.color[0] = 0;
                label.color[1] = 1;
                label.color[2] = 0;
            } else {
                label.color[0] = 1;
                label.color[1] = 1;
                label.color[2] = 1;
            }
            // Landscape and portrait use different boxes; the left arrow uses the same boxes at x
            // 0.3.
            if (host.viewport.aspect > 1) {
                x = 0.7f;
                y = 0.7f;
                width = 0.25f;
                height = 0.3f;
            } else {
                x = 0.7f;
                y = 0.8f;
                width = 0.3f;
                height = 0.2f;
            }
            super.layout();

        }

        @Override
        public void onClick() {

        }

        /**
         * Laying out inside draw keeps the tint in step with the runner each frame.
         */
        @Override
        public void draw() {
            layout();
            super.draw();
        }
    }

    private class PlayLeftButton extends UiButton {

        private PlayLeftButton() {
            // Uses the same right-arrow drawable, which layout flips.
            super(host.viewport, host.viewport.textures.new DrawableMaterial(R.drawable.button_r));
            background = null;
            highlight = null;
        }

        public void layout() {


            // The right arrow's rule, inverted: green while the runner is not going right.
            if (!((Track.Runner) MyApplication.getMainActivity().getCurrentScene().gameField).goingRight) {
                label.color[0] = 0;
                label.color[1] = 1;
                label.color[2] = 0;
            } else {
                label.color[0] = 1;
                label.color[1] = 1;
                label.color[2] = 1;
            }
            if (host.viewport.aspect > 1) {
                x = 0.3f;
                y = 0.7f;
                width = 0.25f;
                height = 0.3f;
            } else {
                x = 0.3f;
                y = 0.8f;
                width = 0.3f;
                height = 0.2f;
            }
            super.layout();
            // mirror the right-arrow texture horizontally
            ShaderPrograms.scale(-1, 1, 1, this.transform);

        }

        @Override
        public void onClick() {

        }

        @Override
        public void draw() {
            layout();
            super.draw();
        }
    }

}
