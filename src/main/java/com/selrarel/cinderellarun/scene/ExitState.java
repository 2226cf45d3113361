/*
 * Shows the exit screen: an exit button, a resume button and, once a promotional banner is ready,
 * a banner that opens a store listing. start lays out all three widgets. The exit and resume
 * buttons lay themselves out again on every draw, so they move to the vertical middle while the
 * banner has no texture. Clicks go to the buttons in widgets, and the banner is checked on its
 * own. A back press within 1000 ms of onStart finishes the activity; a later one returns to
 * playState.
 */
package com.selrarel.cinderellarun.scene;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.mesh.DisplayConfig;

import java.util.ArrayList;
import java.util.List;

class ExitState extends Fragment {

    /**
     * Supplies the viewport, playState and setPendingState, which every widget and state change
     * here relies on.
     */
    private GameController owner;
    private ExitWidget exitWidget;
    private AdWidget adWidget;
    /**
     * Green at half alpha; ResumeWidget holds this same array as both its background color and its
     * highlight color.
     */
    private final float[] highlightColor = new float[]{0f, 1f, 0f, 0.5f};
    /**
     * Time of the last accepted banner click, used to drop clicks that come within 2000 ms of it.
     */
    private long lastClickTime;

    /**
     * Set in onStart and read by goBack to measure how long this screen has been shown.
     */
    private long enterTime;
    private ResumeWidget resumeWidget;

    /**
     * adWidget is not added to widgets, so onSelect and deselectAll never change its selection,
     * and onClick has to check it separately.
     */
    ExitState(GameController owner) {
        this.owner = owner;
        adWidget = new AdWidget();
        exitWidget = new ExitWidget();
        widgets.add(exitWidget);
        resumeWidget = new ResumeWidget();
        widgets.add(resumeWidget);
    }

    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * this list exists when the constructor adds to it.
     */
    private ArrayList<UiButton> widgets = new ArrayList<>();

    private void openMarketPage() {
        // With an accepted click at t, a click at t+1500 is ignored and one at t+2000 goes
        // through; ignored clicks do not move the timestamp.
        if (System.currentTimeMillis() - lastClickTime < 2000) {
            return;
        }
        // Any Throwable, such as no activity able to handle a URI, is logged instead of being
        // thrown.
        try {
            lastClickTime = System.currentTimeMillis();
            MyApplication.getMainActivity().getCrashReporter().logEvent("ExitApp", "My Ad click. " + MyApplication.getMainActivity().getAdSettings().ads.packageName);
            final Context context = MyApplication.getMainActivity();
            String appToOpen = MyApplication.getMainActivity().getAdSettings().ads.packageName;
            final Intent intent;
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appToOpen));
            final PackageManager manager = context.getPackageManager();
            // Lists every activity that can handle the market: URI, so the loop can look for the
            // store app by its package name.
            final List<ResolveInfo> infos =
                    manager.queryIntentActivities(intent, 0);
            boolean found = false;
            // Prefer the Play Store app; fall back to the web page otherwise
            for (ResolveInfo info : infos) {
                // Setting the component explicitly sends the intent straight to that app, so the
                // user sees no chooser.
                if (info.activityInfo.applicationInfo.packageName
                        .equals("com.android.vending")) {
                    final ActivityInfo activityInfo = info.activityInfo;
                    final ComponentName componentName = new ComponentName(
                            activityInfo.applicationInfo.packageName,
                            activityInfo.name);
                    // The listing is started as a new task, and any activities above it are
                    // cleared.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                    found = true;
                    break;
                }
            }
            // Reached when no installed app has that package or the list is empty; the https page
            // opens in whatever handles web links.
            if (!found) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appToOpen)));
            }
        } catch (Throwable e) {
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }

    }

    /**
     * Draws the promotional banner bitmap with text painted over it, with no background or
     * highlight. It stays invisible and ignores clicks until a texture is built.
     */
    private class AdWidget extends UiButton {

        DisplayConfig.MeshMaterial sprite;
        Bitmap bitmap;

        private AdWidget() {
            super(owner.viewport, null);
            background = null;
            highlight = null;
            this.labelScale[0] = this.labelScale[1] = 1.0f;
        }

        @Override
        public void layout() {
            // Returning here leaves sprite null, which makes both draw and onClick do nothing.
            if (!MyApplication.getMainActivity().getAdSettings().ads.isReady()) {
                return;
            }
            // The texture is rebuilt only when a different banner object shows up, and the
            // previous texture is released first.
            if (bitmap != MyApplication.getMainActivity().getAdSettings().ads.banner) {
                if (sprite != null) {
                    sprite.release();
                }
                bitmap = MyApplication.getMainActivity().getAdSettings().ads.banner;
                EmbossMaskFilter emboss = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1.0f}, 0.8f, 3, 1f);
                BlurMaskFilter blur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
                // The Canvas paints straight onto the shared banner bitmap. Each text is drawn
                // twice at the same spot: a blurred gray pass as a shadow, then an embossed
                // colored pass over it.
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(40);
                String text = "ad";
                Rect bounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), bounds);
                // Puts "ad" near the bottom left. For text bounds of 30 by 30 on a bitmap 200
                // high, x is 30 and the baseline is at 170.
                int textX = bounds.width();
                int textY = bitmap.getHeight() - bounds.height();
                paint.setColor(Color.GRAY);
                paint.setMaskFilter(blur);
                canvas.drawText(text, textX, textY, paint);
                paint.setColor(Color.BLUE);
                paint.setMaskFilter(emboss);
                canvas.drawText(text, textX, textY, paint);
                text = "Try new game";
                paint.getTextBounds(text, 0, text.length(), bounds);
                // Centers the text horizontally. For a 600-wide bitmap and 300-wide text, x is
                // 150, and the baseline sits one text height from the top.
                textX = (bitmap.getWidth() - bounds.width()) / 2;
                textY = bounds.height();
                paint.setColor(Color.GRAY);
                paint.setMaskFilter(blur);
                canvas.drawText(text, textX, textY, paint);
                paint.setColor(Color.GREEN);
                paint.setMaskFilter(emboss);
                canvas.drawText(text, textX, textY, paint);
                sprite = owner.viewport.textures.new BitmapTexture(bitmap);
                label.texture = sprite;
            }

            // When aspect is above 1 the banner takes a taller band (0.45 high); otherwise it is
            // 0.3 high.
            if (owner.viewport.aspect > 1f) {
                x = 0.5f;
                y = 0.45f + 0.075f;
                width = 1f;
                height = 0.45f;
            } else {
                x = 0.5f;
                y = 0.3f + 0.2f;
                width = 1f;
                height = 0.3f;
            }
            super.layout();
        }

        @Override
        public void onClick() {
            // Ignores clicks until the banner texture exists.
            if (ExitState.this.adWidget.sprite == null) {
                return;
            }
            openMarketPage();
        }

        @Override
        public void draw() {
            if (sprite == null) {
                return;
            }
            super.draw();
        }
    }

    private class ExitWidget extends UiButton {

        DisplayConfig.MeshMaterial sprite;

        private ExitWidget() {
            super(owner.viewport, null);
            background.texture = owner.viewport.button0Background;
            highlight.texture = owner.viewport.button1Background;
        }

        @Override
        public void layout() {
            // The text texture is built only once. TextTexture writes the measured text width into
            // textSize[0], and that becomes labelWidth.
            if (sprite == null) {
                float[] textSize = new float[]{0};
                sprite = owner.viewport.textures.new TextTexture(MyApplication.getAppContext().getString(R.string.exit), owner.viewport.fontSize * 2, Color.WHITE, textSize, owner.viewport.fontSize * 2);
                labelWidth = textSize[0];

                label.texture = sprite;
            }
            if (owner.viewport.aspect > 1f) {
                width = 0.2f;
                height = 0.2f;
                // With width 0.2, x is 0.4, while ResumeWidget uses 0.5 + width/2 = 0.6, which
                // places the two buttons side by side.
                x = 0.5f-width/2;
                y = 0.75f+0.1f;
            } else {
                width = 0.5f;
                height = 0.1f;
                x = 0.5f-width/2;
                y = 0.7f;
            }
            // Without a banner texture the button row moves to y = 0.5.
            if (adWidget.sprite==null){
                y = 0.5f;
            }
            super.layout();
        }

        @Override
        public void onClick() {
            exitApp();
        }

        @Override
        public void draw() {
            // Laying out again on every frame lets the buttons move once the banner texture
            // appears or the aspect changes.
            layout();
            super.draw();
        }
    }

    /**
     * Finishes the main activity, which ends the app's screen.
     */
    private void exitApp() {
        MyApplication.getMainActivity().finish();
    }


    @Override
    void enter() {
        Log.i("TMP", "nextFragment= ExitApp");
        MyApplication.getMainActivity().getCrashReporter().logScreen("ExitApp");
    }

    @Override
    void onSelect(float x, float y) {
        // Each button is selected only if it contains the point, so moving the touch clears the
        // previous highlight.
        for (UiButton widget : widgets) {
            widget.setSelected(widget.contains(x, y));
        }
    }

    @Override
    void onMove(float x, float y, long time) {

    }

    @Override
    void draw() {
        adWidget.draw();
        exitWidget.draw();
        resumeWidget.draw();
    }

    @Override
    void onClick(float x, float y) {
        for (UiButton widget : widgets) {
            if (widget.contains(x, y)) {
                widget.onClick();
            }
        }
        // The banner is not in widgets, so it is hit-tested here.
        if (adWidget.contains(x, y)) {
            adWidget.onClick();
        }
        // Clears the highlight after every click, whether or not any button was hit.
        deselectAll();
    }

    @Override
    void start() {
        // The banner is laid out first so its sprite is set before the exit and resume buttons
        // pick their y from it.
        adWidget.layout();
        exitWidget.layout();
        resumeWidget.layout();
    }

    @Override
    void onStart() {
        enterTime = System.currentTimeMillis();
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

    // A second back press within a second of entering closes the app
    @Override
    public void goBack() {
        if (System.currentTimeMillis() - enterTime < 1000) {
            exitApp();
            return;
        }
        // The switch back happens at the controller's next switchState, not right away.
        owner.setPendingState(owner.playState);
    }


    /**
     * Resume button. Like ExitWidget, it lays itself out on every draw, placed to the right of the
     * exit button.
     */
    private class ResumeWidget extends UiButton {

        DisplayConfig.MeshMaterial sprite;

        private ResumeWidget() {
            super(owner.viewport, null);
            background.texture = owner.viewport.button0Background;
            highlight.texture = owner.viewport.button1Background;
            // This chained assignment makes background.color and this button's highlightColor
            // refer to the outer array, so a change through either one shows in both.
            background.color = highlightColor = ExitState.this.highlightColor;
        }

        @Override
        public void layout() {
            if (sprite == null) {
                float[] textSize = new float[]{0};
                sprite = owner.viewport.textures.new TextTexture(MyApplication.getAppContext().getString(R.string.resume), owner.viewport.fontSize * 2, Color.WHITE, textSize, owner.viewport.fontSize * 2);
                labelWidth = textSize[0];

                label.texture = sprite;
            }
            if (owner.viewport.aspect > 1f) {
                width = 0.2f;
                height = 0.2f;
                x = 0.5f+width/2;
                y = 0.75f+0.1f;
            } else {
                width = 0.5f;
                height = 0.1f;
                x = 0.5f+width/2;
                y = 0.7f;
            }
            if (adWidget.sprite==null){
                y = 0.5f;
            }
            super.layout();
        }

        @Override
        public void onClick() {
            // Returns to the game through the pending state, the same way as a late back press.
            owner.setPendingState(owner.playState);
        }

        @Override
        public void draw() {
            layout();
            super.draw();
        }
    }
}
