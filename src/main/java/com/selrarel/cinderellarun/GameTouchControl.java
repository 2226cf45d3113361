/*
 * Turns touch gestures into game and HUD actions. Touch down, move, release and tap are passed to
 * the HUD renderer for selection and clicks. Touch down and horizontal or diagonal swipes steer
 * the runner by setting its goingRight flag, but only while the play screen is shown, the current
 * track is unfinished and the control type allows that input. Pinch scale goes to the scene
 * renderer's smoothing value.
 */
package com.selrarel.cinderellarun;

public class GameTouchControl extends SwipeTouchListener {

    public GameTouchControl(int viewWidth, int viewHeight) {
        // The slop is a twentieth of width plus height: a 1080 by 1920 view gives 150 px.
        touchSlop = (viewWidth + viewHeight) / 20;
    }

    /**
     * In the buttons modes the runner heads right when the touch lands on the right half of the
     * surface. In taptap mode each touch reverses its direction. The current scene is cast to
     * Track, so it must be one.
     */
    void updateTapSide(float x) {
        Track track = (Track) MyApplication.getMainActivity().getCurrentScene();
        if (MyApplication.getMainActivity().getGlView().renderer.hudRenderer.currentState == MyApplication.getMainActivity().getGlView().renderer.hudRenderer.playScreen && !track.finished) {
            if (MainActivity.controlType == MainActivity.ControlType.buttons || MainActivity.controlType == MainActivity.ControlType.buttonsAndSwipes)
                ((Track.Runner) track.gameField).goingRight = (x > MyApplication.getMainActivity().getGlView().renderer.surfaceWidth / 2);
            if (MainActivity.controlType == MainActivity.ControlType.taptap)
                (((Track.Runner) track.gameField)).goingRight = !(((Track.Runner) track.gameField)).goingRight;
        }
    }

    @Override
    public void onVerticalSwipe(boolean up) {
    }

    @Override
    public void onDiagonalSwipe(boolean goingRight, boolean goingUp) {
        // A diagonal swipe steers by its horizontal direction only.
        onHorizontalSwipe(goingRight) ;
    }

    @Override
    public void onPinchScale(float scale) {
        MyApplication.getMainActivity().getGlView().renderer.sceneRenderer.smoothing = scale;
    }

    @Override
    public void onDragMove(float deltaX, float deltaY) {
    }

    @Override
    public void onHorizontalSwipe(boolean goingRight) {
        Track track = (Track) MyApplication.getMainActivity().getCurrentScene();
        if (MyApplication.getMainActivity().getGlView().renderer.hudRenderer.currentState == MyApplication.getMainActivity().getGlView().renderer.hudRenderer.playScreen && !track.finished) {
            // Swipes steer only in the swipes and buttonsAndSwipes modes; buttons and taptap
            // ignore them.
            if (MainActivity.controlType == MainActivity.ControlType.swipes || MainActivity.controlType == MainActivity.ControlType.buttonsAndSwipes)
                ((Track.Runner) track.gameField).goingRight = goingRight;
        }
    }

    @Override
    public void onRelease(float x, float y) {
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.deselectAll();
    }

    @Override
    public void onTouchMove(float x, float y) {
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.move(x, y);
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.select(x, y);

    }

    @Override
    public void onTap(float x, float y) {
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.click(x, y);
    }

    @Override
    public void onTouchDown(float x, float y) {
        // Steering is updated before the HUD handles the same touch.
        updateTapSide(x);
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.move(x, y);
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.select(x, y);
    }
}
