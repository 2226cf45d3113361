package com.selrarel.cinderellarun.scene;

import android.graphics.Color;

import com.selrarel.cinderellarun.mesh.DisplayConfig;
import com.selrarel.cinderellarun.mesh.MeshRenderer;

/**
 * A widget that only shows text, one line per '\n'. Setting text is enough: the texture is
 * remade at the next layout, on the GL thread.
 */
class TextLabel extends UiButton {
    public String text = "";
    private String shownText;
    private DisplayConfig.MeshMaterial sprite;

    TextLabel(MeshRenderer renderer) {
        super(renderer, null);
        background = null;
        highlight = null;
    }

    @Override
    public void layout() {
        if (!text.equals(shownText)) {
            if (sprite != null) sprite.release();
            float[] textSize = new float[]{0};
            int lines = text.split("\n").length;
            sprite = renderer.textures.new TextTexture(text, renderer.fontSize * 2 * lines, Color.WHITE, textSize, renderer.fontSize * 2 * lines);
            labelWidth = textSize[0];
            label.texture = sprite;
            shownText = text;
        }
        super.layout();
    }

    @Override
    public void onClick() {
    }
}
