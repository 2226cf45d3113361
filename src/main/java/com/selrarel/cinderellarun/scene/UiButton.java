package com.selrarel.cinderellarun.scene;

import android.opengl.Matrix;

import com.selrarel.cinderellarun.mesh.DisplayConfig;
import com.selrarel.cinderellarun.mesh.MeshRenderer;
import com.selrarel.cinderellarun.mesh.ShaderPrograms;
import com.selrarel.cinderellarun.mesh.TexturedMesh;

/**
 * Base of every HUD widget: a background, a highlight shown while selected and a label, all on
 * the renderer's shared plane. x and y are the centre and width and height the size, as fractions
 * of the viewport, with y growing downwards like touch coordinates. A subclass may null any of the
 * three parts; layout and draw then skip it.
 */
public abstract class UiButton {
    final MeshRenderer renderer;
    public float x, y, width, height;
    public TexturedMesh background, highlight, label;
    /**
     * The label's share of the largest size that fits the widget, per axis.
     */
    public float[] labelScale = new float[]{0.8f, 0.8f};
    /**
     * The label's width divided by its height.
     */
    public float labelWidth = 1;
    public float[] highlightColor = GameController.yellowColor;
    /**
     * The label's model matrix, shared with it.
     */
    public float[] transform = new float[16];
    private boolean selected;

    public UiButton(MeshRenderer renderer, DisplayConfig.MeshMaterial labelTexture) {
        this.renderer = renderer;
        background = new TexturedMesh(renderer.planeModel, renderer.button0Background, new float[16]);
        highlight = new TexturedMesh(renderer.planeModel, renderer.button1Background, new float[16]);
        label = new TexturedMesh(renderer.planeModel, labelTexture, transform);
    }

    /**
     * Places the unit plane, centred on the origin, over the given viewport rectangle in the HUD's
     * identity projection.
     */
    private static void place(float[] matrix, float x, float y, float width, float height) {
        Matrix.setIdentityM(matrix, 0);
        ShaderPrograms.translate(2 * x - 1, 1 - 2 * y, 0, matrix);
        ShaderPrograms.scale(2 * width, 2 * height, 1, matrix);
    }

    public void layout() {
        if (background != null) place(background.modelMatrix, x, y, width, height);
        if (highlight != null) place(highlight.modelMatrix, x, y, width, height);
        if (label != null) {
            // The largest label of the right proportions that fits, in viewport fractions.
            float labelHeight = Math.min(height, width * renderer.aspect / labelWidth);
            place(transform, x, y, labelHeight * labelWidth / renderer.aspect * labelScale[0], labelHeight * labelScale[1]);
        }
    }

    /**
     * Draws in the HUD pass, with the plane that its program's activate() bound.
     */
    public void draw() {
        if (background != null) ShaderPrograms.currentProgram.drawWithMatrix(background, ShaderPrograms.viewProjectionMatrix);
        if (selected && highlight != null) {
            highlight.color = highlightColor;
            ShaderPrograms.currentProgram.drawWithMatrix(highlight, ShaderPrograms.viewProjectionMatrix);
        }
        if (label != null) ShaderPrograms.currentProgram.drawWithMatrix(label, ShaderPrograms.viewProjectionMatrix);
    }

    public boolean contains(float x, float y) {
        return Math.abs(x - this.x) <= width / 2 && Math.abs(y - this.y) <= height / 2;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract void onClick();
}
