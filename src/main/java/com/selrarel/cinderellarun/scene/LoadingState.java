/*
 * Shows a full-screen black loading panel with a percentage label until the mesh loader is idle,
 * then asks for playState. draw starts the screen itself the first time and rebuilds the text
 * texture only when setProgress has changed the text. stop releases the label and background
 * textures.
 */
package com.selrarel.cinderellarun.scene;

import android.graphics.Color;
import android.util.Log;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.mesh.DisplayConfig;

public class LoadingState extends Fragment {

    private GameController owner;
    public LoadingWidget loadingWidget;
    /**
     * Set by start; draw calls start itself if this is still false.
     */
    boolean started;

    LoadingState(GameController owner) {
        this.owner = owner;
        loadingWidget = new LoadingWidget();
    }

    public class LoadingWidget extends UiButton {
        DisplayConfig.MeshMaterial sprite;
        String text;
        String lastText;

        LoadingWidget() {
            super(owner.viewport, null);
            background.texture = owner.viewport.textures.new DrawableMaterial(R.drawable.black);
            highlight = null;
            setProgress(0);
            x = 0.5f;
            y = 0.5f;
            width = 1;
            height = 1;
            this.labelScale[0] = this.labelScale[1] = 0.3f;
        }

        public void setProgress(float progress) {
            // The cast truncates: a progress of 0.456 gives 45, so the text becomes the loading
            // string followed by " 45%".
            this.text = MyApplication.getAppContext().getString( R.string.loadingText) + " " + ((int) (progress * 100)) + "%";
        }

        @Override
        public void onClick() {

        }

        @Override
        public void draw() {
            // Comparing against lastText avoids building a new text texture on every frame.
            if (!text.equals(lastText)) {
                refreshLabel();
            }
            super.draw();
        }

        void refreshLabel() {
            // Releases the previous texture before it is replaced, so only one label texture is
            // held at a time.
            if (sprite != null) {
                sprite.release();
            }
            float[] textSize = new float[]{0};
            sprite = owner.viewport.textures.new TextTexture(text, owner.viewport.fontSize, Color.WHITE, textSize, owner.viewport.fontSize);
            labelWidth = textSize[0];

            label.texture = sprite;
            lastText = text;
            // Layout runs after labelWidth is updated so it uses the new text's width.
            layout();
        }
    }


    @Override
    void enter() {
        Log.i("TMP", "nextFragment= Loading");
        MyApplication.getMainActivity().getCrashReporter().logScreen("Loading");
    }

    @Override
    void onSelect(float x, float y) {

    }

    @Override
    void onMove(float x, float y, long time) {

    }

    @Override
    void draw() {
        // Handles the case where draw runs before any start call, for example on the very first
        // frame.
        if (!started) {
            start();
            loadingWidget.refreshLabel();
        }
        loadingWidget.draw();

        // The switch to playState takes effect on the controller's next switchState call; this
        // screen draws again until then.
        if (owner.viewport.meshLoader.isIdle()) {
            owner.setPendingState(owner.playState);
            loadingWidget.label.texture.release();
            // Drops the controller's reference to this screen once loading is done.
            owner.loadingState = null;
        }
    }

    @Override
    void onClick(float x, float y) {

    }

    @Override
    void start() {
        loadingWidget.layout();
        started = true;
    }

    @Override
    void onStart() {

    }

    @Override
    void stop() {
        // Each texture is released only if it exists.
        if (loadingWidget.sprite != null) {
            loadingWidget.sprite.release();
        }
        if (loadingWidget.background.texture != null) {
            loadingWidget.background.texture.release();
        }
    }

    @Override
    void deselectAll() {

    }

    @Override
    public void goBack() {

    }
}
