/*
 * Builds a color-picking screen: a square gradient bitmap, a column of named color buttons beside
 * it, a cross marker showing where the selected button's color was picked, and a close button.
 * start lays the pieces out, gradient first, because the buttons, cross and close button size and
 * place themselves from it. draw renders them plus the play state's star counter. Touch arrives as
 * onSelect for hover, onClick for taps and onMove for drags. A drag inside the gradient reads the
 * pixel under the finger, writes it into the selected button's color array and stores both the
 * color and the position in Prefs.
 */
package com.selrarel.cinderellarun.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

import com.selrarel.cinderellarun.MainActivity;
import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.mesh.DisplayConfig;
import com.selrarel.cinderellarun.util.BitmapUtil;
import com.selrarel.cinderellarun.util.Prefs;

import java.util.ArrayList;

public class PaintScreen extends Fragment {
    /**
     * Starts empty; every entry gets the same click, hover, deselect, draw and refresh calls as
     * activeTarget, after it.
     */
    ArrayList<Touchable> widgets = new ArrayList<>();
    public PaintPanel paintPanel;
    public Touchable activeTarget;
    BackButton backButton;
    private GameController host;

    PaintScreen(GameController host) {
        this.host = host;
        // The active target and the panel are the same object here, and onMove relies on that
        // identity check.
        activeTarget = paintPanel = new PaintPanel();
        backButton = new BackButton();
    }

    void enter() {
        Log.i("TMP", "nextFragment= Paint");
        MyApplication.getMainActivity().getCrashReporter().logScreen("Paint");
    }

    /**
     * The gradient's bounds decide whether a drag counts, pickColor turns the point into a pixel
     * and updates the selection, and the cross is laid out again so it follows the finger; start
     * must have run, since the bitmap and its position come from its layout.
     */
    void onMove(float x, float y, long time) {
        if (activeTarget == paintPanel && paintPanel.gradient.contains(x, y)) {
            paintPanel.gradient.pickColor(x, y);
            paintPanel.cross.layout();
        }

    }

    /**
     * The close button is tested here because its onClick takes no coordinates.
     */
    void onClick(float x, float y) {
        activeTarget.onClick(x, y);

        if (backButton.contains(x, y))
            backButton.onClick();

        for (Touchable button : widgets)
            button.onClick(x, y);

    }

    void onSelect(float x, float y) {
        activeTarget.hoverButtons(x, y);

        backButton.setSelected(backButton.contains(x, y));

        for (Touchable button : widgets)
            button.hoverButtons(x, y);
    }

    void deselectAll() {

        activeTarget.unhighlightAll();
        backButton.setSelected(false);
        for (Touchable button : widgets)
            button.unhighlightAll();
    }


    void draw() {
        activeTarget.draw();
        backButton.draw();

        for (Touchable button : widgets)
            button.draw();

        host.playState.starsLabel.draw();
    }

    /**
     * refresh must come before the close button's layout, which reads the gradient's width and
     * height; the star counter gets the current total as text, then is laid out again.
     */
    void start() {
        paintPanel.refresh();
        backButton.layout();
        for (Touchable button : widgets)
            button.refresh();

        host.playState.starsLabel.text=""+MainActivity.getTotalStars();
        host.playState.starsLabel.layout();
    }

    void stop() {
    }

    void onStart() {
    }

    public void goBack() {
        host.setPendingState(host.playState);
    }



    /**
     * Owns the gradient, the color buttons and the cross; selectedColor decides which color array
     * a drag writes into and where the cross sits.
     */
    public class PaintPanel implements Touchable {

        ArrayList<ColorButton> buttons = new ArrayList();
        GradientArea gradient = new GradientArea();
        /**
         * The skirt button, writing into the activity's dressColor array, is the first selection;
         * applySelection later replaces it with whichever button was tapped.
         */
        public ColorButton selectedColor = new ColorButton(MyApplication.getAppContext().getString(R.string.skirt), MyApplication.getMainActivity().dressColor, -4379967, new float[]{0.17f, 0.29f});
        CrossButton cross = new CrossButton();
        /**
         * Created by refresh, sharing the activity's hatColor array; null until displayConfig is
         * first seen set.
         */
        ColorButton hat;

        PaintPanel() {
            if (!buttons.isEmpty())
                buttons.get(0).applySelection();
            unhighlightAll();
        }

        @Override
        public void unhighlightAll() {
            for (UiButton button : buttons)
                button.setSelected(false);
        }

        @Override
        public void hoverButtons(float x, float y) {
            for (UiButton button : buttons)
                button.setSelected(button.contains(x, y));
        }

        @Override
        public void refresh() {
            // The gradient goes first because every button and the cross read its size and centre.
            gradient.layout();
            if (MyApplication.getMainActivity().displayConfig != null) {
                // The hat button occupies index 3 (or the end of a shorter list) only while
                // displayConfig is set. The checks stop it being inserted twice or removed twice.
                if (!buttons.contains(hat))
                    buttons.add(Math.min(3, buttons.size()), hat = new ColorButton(MyApplication.getAppContext().getString(R.string.hat), MyApplication.getMainActivity().hatColor, -4379967, new float[]{0.17f, 0.29f}));
            } else if (buttons.size() >= 5) {
                buttons.remove(3);
                // When the selection is no longer listed, clicking the first button makes a listed
                // one selected.
                if (!buttons.contains(selectedColor))
                    buttons.get(0).onClick();
            }
            // Laid out after any insert or removal, since each row's height and position depend on
            // the list's size and order.
            for (UiButton button : buttons)
                button.layout();
            cross.layout();
        }

        /**
         * Every button containing the point gets onClick, and all hover flags are cleared on each
         * pass, so a tap leaves none shown as hovered.
         */
        @Override
        public void onClick(float x, float y) {
            for (UiButton button : buttons) {
                unhighlightAll();
                if (button.contains(x, y))
                    button.onClick();
            }
        }

        @Override
        public void draw() {
            gradient.draw();
            for (UiButton button : buttons)
                button.draw();
            cross.draw();
        }


        /**
         * One row of the button column, tied to one color array. The label text doubles as the
         * Prefs key: the color is stored under colorKey and the pick position under colorKey_x and
         * colorKey_y, then reloaded when the button is built.
         */
        public class ColorButton extends UiButton {

            DisplayConfig.MeshMaterial icon;
            /**
             * Shared with whoever passed it in; setColor writes indices 0 to 2 in place, so the
             * owner sees the change.
             */
            public float[] color;
            int defaultColor;
            float[] offset = new float[2];
            String colorKey;
            float[] defaultOffset;

            ColorButton(String colorKey, float[] color, int defaultColor, float[] defaultOffset) {
                super(host.viewport, null);
                this.colorKey = colorKey;
                this.color = color;
                this.defaultColor = defaultColor;
                this.defaultOffset=defaultOffset;
                restoreState();

            }

            private void saveState(int color, float dx, float dy) {
                Prefs.putInt(colorKey, MyApplication.getAppContext(), color);
                Prefs.putFloat(colorKey + "_x", MyApplication.getAppContext(), dx);
                Prefs.putFloat(colorKey + "_y", MyApplication.getAppContext(), dy);
            }

            /**
             * A null from Prefs.getInt is treated as nothing saved, and then the default offset
             * replaces the stored fractions too, so a first run puts the cross at 0.17, 0.29.
             */
            private void restoreState() {
                Integer color = Prefs.getInt(colorKey, MyApplication.getAppContext());
                float dx = Prefs.getFloat(colorKey + "_x", MyApplication.getAppContext());
                float dy = Prefs.getFloat(colorKey + "_y", MyApplication.getAppContext());
                if (color == null) {
                    color = defaultColor;
                    dx = defaultOffset[0];
                    dy = defaultOffset[1];
                }
                setColor(color,dx, dy);
            }

            /**
             * The label texture is built once; later calls only reposition. Rows are as wide as
             * the gradient, sit just left of its left edge at 0.5, and split its height by list
             * index: with height 0.5 and two buttons, each row is 0.25 high, centred at y 0.625
             * and 0.875. refresh's loop is the only caller, so the list is not empty here.
             */
            public void layout() {
                if (icon == null) {
                    float[] labelAspect = new float[1];
                    icon = host.viewport.textures.new TextTexture(colorKey, host.viewport.fontSize * 2, -1, labelAspect, host.viewport.fontSize * 2);
                    this.labelWidth = labelAspect[0];
                    this.label.texture = icon;
                }
                width = gradient.width;
                height = gradient.height / buttons.size();
                x = 0.5f - gradient.width / 2;
                y = 1f - gradient.height + height / 2 + height * buttons.indexOf(this);
                super.layout();

            }

            /**
             * Dividing by 256 maps 255 to about 0.996 rather than 1.
             */
            void setColor(int color, float dx, float dy) {
                this.color[0] = (float) Color.red(color) / 256;
                this.color[1] = (float) Color.green(color) / 256;
                this.color[2] = (float) Color.blue(color) / 256;
                offset[0] = dx;
                offset[1] = dy;
            }

            @Override
            public void onClick() {
                applySelection();
                unhighlightAll();
            }

            /**
             * Restores the old selection's yellow highlight, highlights this button in its own
             * color, and moves the cross to this button's saved position.
             */
            void applySelection() {
                if(selectedColor!=null)
                    selectedColor.highlightColor = GameController.yellowColor;
                selectedColor = this;
                selectedColor.highlightColor = color;
                cross.layout();

            }
        }


        /**
         * Hues run across the width, fading to white toward the top edge and to black toward the
         * bottom; the bitmap stays in pixels so drags can read colors back.
         */
        class GradientArea extends UiButton {

            DisplayConfig.MeshMaterial texture;
            Bitmap pixels;

            GradientArea() {
                super(host.viewport, null);
                this.background.color = new float[]{1, 1, 1, 1};
                highlight = null;
                label = null;
            }

            /**
             * The shader starts at 0, not at from, and MIRROR repeats it every band width, so band
             * k runs cl0 to cl1 when k is even and cl1 to cl0 when odd; the six bands thus join as
             * red, magenta, blue, cyan, green, yellow and back to red.
             */
            private void drawGradientStrip(int from, int to, boolean horizontal, int cl0, int cl1, Canvas canvas, int bitmapSize) {

                ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());

                // a horizontal strip spans the full height, a vertical one the full width
                int x0 = horizontal ? from : 0;
                int y0 = horizontal ? 0 : from;
                int x1 = horizontal ? to : bitmapSize;
                int y1 = horizontal ? bitmapSize : to;


                LinearGradient gradient;
                gradient = new LinearGradient(0, 0, horizontal ? x1 - x0 : 0, horizontal ? 0 : y1 - y0, new int[]{cl0, cl1}, null, Shader.TileMode.MIRROR);
                mDrawable.getPaint().setShader(gradient);
                mDrawable.getPaint().setStyle(Paint.Style.FILL);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setShader(gradient);
                canvas.drawRect(x0, y0, x1, y1, paint);
                Log.d("drawGradient", "x0, y0, x1, y1," + x0 + "," + y0 + "," + x1 + "," + y1);
            }

            /**
             * Keeps the field square on screen: aspect 2 gives 0.25 by 0.5, aspect 0.5 gives 0.5
             * by 0.25; the centre puts its left edge at x 0.5 and its far y edge at 1.
             */
            public void layout() {

                if (host.viewport.aspect > 1) {
                    width = (1 / host.viewport.aspect) * 0.5f;
                    height = 0.5f;
                } else {
                    width = 0.5f;
                    height = host.viewport.aspect * 0.5f;
                }
                x = width / 2 + 0.5f;
                y = 1 - height / 2;
                int textureWidth = (int) (width * host.viewport.surfaceWidth);
                // largest power of two not above the texture width
                int bitmapSize = 1;
                // The limit of 12 caps the size at 2048; a width of 700 gives 512, and a width of
                // 0 leaves 1.
                for (int i = 0; i < 12; i++) {
                    if (textureWidth >= Math.round(Math.pow(2, i))) {
                        bitmapSize = (int) Math.round(Math.pow(2, i));
                    } else
                        break;
                }

                // The bitmap is made once, so later layouts keep the first size; if even 1x1
                // fails, layout returns with texture still null and the next call tries again.
                if (texture == null) {
                    pixels = BitmapUtil.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
                    if (pixels == null)
                        pixels = BitmapUtil.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    if (pixels == null)
                        return;

                    //Now, insert the desired pixel data into the bitmap.
                    //To do this, use the bitmap from before to create a Canvas object,
                    //then use the Canvas object methods to draw on top of these bitmaps.


                    Canvas canvas = new Canvas(pixels);

                    int splits = 6;

                    // With size 512, integer division puts the band edges at 85, 170, 256, 341 and
                    // 426.
                    drawGradientStrip(0, bitmapSize * 1 / splits, true, 0xffff0000, 0xffff00ff, canvas, bitmapSize);
                    drawGradientStrip((bitmapSize * 1 / splits), bitmapSize * 2 / splits, true, 0xff0000ff, 0xffff00ff, canvas, bitmapSize);
                    drawGradientStrip(bitmapSize * 2 / splits, bitmapSize * 3 / splits, true, 0xff0000ff, 0xff00ffff, canvas, bitmapSize);
                    drawGradientStrip(bitmapSize * 3 / splits, bitmapSize * 4 / splits, true, 0xff00ff00, 0xff00ffff, canvas, bitmapSize);
                    drawGradientStrip(bitmapSize * 4 / splits, bitmapSize * 5 / splits, true, 0xff00ff00, 0xffffff00, canvas, bitmapSize);
                    drawGradientStrip(bitmapSize * 5 / splits, bitmapSize * 6 / splits, true, 0xffff0000, 0xffffff00, canvas, bitmapSize);


                    // Drawn over the hues with normal blending: the top half fades from opaque
                    // white to clear, and, mirrored, the bottom half fades from clear at the
                    // middle to opaque black at the edge.
                    drawGradientStrip(0, bitmapSize / 2, false, 0xffffffff, 0x00000000, canvas, bitmapSize);
                    drawGradientStrip(bitmapSize / 2, bitmapSize, false, 0xff000000, 0x00000000, canvas, bitmapSize);


                    texture = background.texture = host.viewport.textures.new BitmapTexture(pixels, false);
                }


                super.layout();


            }

            @Override
            public void onClick() {

            }

            /**
             * Converts the point to fractions measured from the centre: with centre 0.625 and
             * width 0.25, x 0.7 gives 0.8. The pixel index is clamped, but the unclamped fractions
             * are stored as the cross position.
             */
            void pickColor(float dx, float dy) {
                float x = (dx - this.x) / width + 0.5f;
                float y = (dy - this.y) / height + 0.5f;
                int pixelX = Math.max(0, (int) (pixels.getWidth() * x));
                pixelX = Math.min(pixels.getWidth() - 1, pixelX);
                int pixelY = Math.max(0, (int) (pixels.getHeight() * y));
                pixelY = Math.min(pixels.getHeight() - 1, pixelY);
                int color = pixels.getPixel(pixelX, pixelY);
                selectedColor.setColor(color, x, y);
                selectedColor.saveState(color, x, y);
            }
        }

        /**
         * Placed at the selected button's stored fractions of the field and sized to 15% of it;
         * with background and highlight cleared, only its image draws.
         */
        class CrossButton extends UiButton {

            CrossButton() {
                super(host.viewport, host.viewport.textures.new DrawableMaterial(R.drawable.krestik));
                background = null;
                highlight = null;
            }

            @Override
            public void layout() {
                x = gradient.x - gradient.width / 2 + selectedColor.offset[0] * gradient.width;
                y = gradient.y - gradient.height / 2 + selectedColor.offset[1] * gradient.height;
                width = gradient.width * 0.15f;
                height = gradient.height * 0.15f;
                super.layout();
            }

            @Override
            public void onClick() {

            }

        }
    }

    class BackButton extends UiButton {

        DisplayConfig.MeshMaterial sprite;

        private BackButton() {
            super(host.viewport, null);
        }

        /**
         * The left edge lines up with the button column's left side at 0.5 minus the field's
         * width; since it reads the gradient, paintPanel must be refreshed first.
         */
        public void layout() {
            if (sprite == null) {
                float[] labelAspect = new float[1];
                sprite = host.viewport.textures.new TextTexture(MyApplication.getAppContext().getString(R.string.Close), host.viewport.fontSize * 2, -1, labelAspect, host.viewport.fontSize * 2);
                this.labelWidth = labelAspect[0];
                this.label.texture = sprite;
            }
            if (host.viewport.aspect > 1) {
                width = 0.2f;
                height = 0.2f;
            } else {
                width = 0.3f;
                height = 0.1f;
            }
            x = 0.5f - paintPanel.gradient.width + width / 2;
            y = 1f - paintPanel.gradient.height + height / 2;
            super.layout();

        }

        @Override
        public void onClick() {
            goBack();
        }

    }


    interface Touchable {
        public void unhighlightAll();

        public void hoverButtons(float dx, float dy);

        public void refresh();

        public void onClick(float dx, float dy);

        public void draw();
    }
}
