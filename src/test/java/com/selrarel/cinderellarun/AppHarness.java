package com.selrarel.cinderellarun;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrarel.cinderellarun.mesh.MeshRenderer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: MainActivity created under Robolectric but not resumed, so no game timer runs and
 * tests tick the game themselves (onFrame); the renderer gets its surface and frames from here.
 */
public class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MeshRenderer renderer;
    public final int width, height;

    public AppHarness(int width, int height) {
        this.width = width;
        this.height = height;
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        renderer = activity.getGlView().renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Draws frames until the named screen is current (the loader works on its own thread).
     */
    public AppHarness frameUntil(String screen) throws InterruptedException {
        for (int i = 0; i < 500 && !screen().equals(screen); i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(5);
        }
        if (!screen().equals(screen)) throw new AssertionError("never reached " + screen + ", at " + screen());
        return this;
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) renderer.onDrawFrame(null);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) activity.onFrame();
    }

    public String screen() {
        return renderer.hudRenderer == null ? "" : renderer.hudRenderer.currentState.getClass().getSimpleName();
    }

    /**
     * A touch from one point to another (the same point for a tap), as fractions of the surface,
     * then a frame, in which the queued HUD events are handled.
     */
    public void touch(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        x0 *= width;
        x1 *= width;
        y0 *= height;
        y1 *= height;
        activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        renderer.onDrawFrame(null);
    }

    public void tap(float x, float y) {
        touch(x, y, x, y);
    }

    /**
     * From PlayState through the pause screen's button into the level (PlayScreen).
     */
    public AppHarness enterLevel() throws InterruptedException {
        tap(0.5f, 0.45f);
        frameUntil("PauseScreen");
        tap(0.5f, 0.4f);
        return frameUntil("PlayScreen");
    }
}
