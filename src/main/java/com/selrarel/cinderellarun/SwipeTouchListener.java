/*
 * Turns raw MotionEvents into gesture callbacks with three states: rest, scrolling once a finger
 * goes down, and pinch once a second finger lands more than 10 px from the first. While scrolling,
 * each move farther than touchSlop from the last swipe point fires one swipe and resets that
 * axis's reference, so a long drag can fire several swipes. While pinching, moves update a scale
 * kept between 0 and 1. Every event is reported as consumed, and exceptions go to the crash
 * reporter.
 */
package com.selrarel.cinderellarun;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports taps, swipes, drags and pinch scaling.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {

    public abstract void onTouchDown(float x, float y);

    public abstract void onVerticalSwipe(boolean upSwipe);

    public abstract void onHorizontalSwipe(boolean rightSwipe);

    public abstract void onDiagonalSwipe(boolean rightSwipe, boolean upSwipe);

    public abstract void onPinchScale(float scale);

    public abstract void onDragMove(float deltaX, float deltaY);

    public abstract void onRelease(float x, float y);

    public abstract void onTouchMove(float x, float y);

    public abstract void onTap(float x, float y);

    /**
     * Set by subclasses, in pixels. At 0 any movement counts as a swipe and no release counts as a
     * tap.
     */
    public int touchSlop = 0;
    long downTime;
    int touchState = 0;
    private final static int TOUCH_STATE_REST = 0;
    private final static int TOUCH_STATE_SCROLLING = 1;
    private final static int TOUCH_STATE_PINCH = 2;
    /**
     * Set once a swipe fires in the current gesture. With swipeBlocked true, later moves in that
     * gesture produce no more drag or swipe callbacks. Cleared on release.
     */
    public boolean swiped;
    public boolean swipeBlocked;

    /**
     * Current pinch scale, starting at 0.5; baseScale keeps its value from when the current pinch
     * began.
     */
    public float scale = 0.5f;
    private float baseScale = 0.5f;
    public PointF downPoint = new PointF();
    public PointF lastPoint = new PointF();
    /**
     * prevPoint is the previous event's position, used for drag deltas; lastPoint is where swipe
     * distance is measured from.
     */
    public PointF prevPoint = new PointF();

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        try {
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(ev.getX(), ev.getY());
                    downPoint.set(ev.getX(), ev.getY());
                    lastPoint.set(ev.getX(), ev.getY());
                    touchState = TOUCH_STATE_SCROLLING;
                    downTime = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // If the two fingers are 10 px apart or less, the gesture stays in scrolling
                    // state.
                    initialPinchDistance = pinchDistance(ev);
                    if (initialPinchDistance > 10) {
                        baseScale = scale;
                        touchState = TOUCH_STATE_PINCH;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    onRelease(ev.getX(), ev.getY());
                    swiped = false;
                    int xDiff = (int) Math.abs(ev.getX() - downPoint.x);
                    int yDiff = (int) Math.abs(ev.getY() - downPoint.y);
                    // a short touch that barely moved counts as a tap
                    if (System.currentTimeMillis() - downTime < 500 && xDiff < touchSlop && yDiff < touchSlop) {
                        view.performClick();
                        onTap(ev.getX(), ev.getY());
                    }
                // ACTION_UP has no break, so it falls through and both kinds of lift reset the
                // state to rest.
                case MotionEvent.ACTION_POINTER_UP:
                    touchState = TOUCH_STATE_REST;
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(ev.getX(), ev.getY());
                    if (touchState == TOUCH_STATE_SCROLLING) {
                        if (swipeBlocked && swiped) {
                            return true;
                        }
                        float xMoved = lastPoint.x - ev.getX();
                        float yMoved = lastPoint.y - ev.getY();
                        onDragMove(ev.getX() - prevPoint.x, ev.getY() - prevPoint.y);
                        // With touchSlop 150, moving 200 px left and 120 px up from lastPoint
                        // passes both tests (120 exceeds 105), giving onDiagonalSwipe(false,
                        // true). With only 50 px of vertical movement the same move gives
                        // onHorizontalSwipe(false).
                        if (Math.abs(xMoved) > touchSlop) {
                            swiped = true;
                            if (Math.abs(yMoved) > touchSlop * .7f) {
                                Log.i("MyTouchControl", "diagonal Swipe");
                                onDiagonalSwipe(xMoved < 0, yMoved > 0);
                            } else {
                                if (xMoved < 0) {
                                    Log.i("MyTouchControl", "Swipe Left to Right");
                                    onHorizontalSwipe(true);
                                } else {
                                    Log.i("MyTouchControl", "Swipe Right to Left");
                                    onHorizontalSwipe(false);
                                }
                            }
                            // Only the x reference moves, so vertical travel keeps adding up from
                            // the earlier point.
                            lastPoint.x = ev.getX();
                        } else if (Math.abs(yMoved) > touchSlop) {
                            swiped = true;
                            if (Math.abs(xMoved) > touchSlop * .7f) {
                                Log.i("MyTouchControl", "diagonal Swipe");
                                onDiagonalSwipe(xMoved < 0, yMoved > 0);
                            } else {
                                if (yMoved < 0) {
                                    Log.i("MyTouchControl", "Swipe Top to Bottom");
                                    onVerticalSwipe(false);
                                } else {
                                    Log.i("MyTouchControl", "Swipe Bottom to Top");
                                    onVerticalSwipe(true);
                                }
                            }
                            lastPoint.y = ev.getY();
                        }
                    } else if (touchState == TOUCH_STATE_PINCH) {
                        float distance = pinchDistance(ev);
                        if (distance > 10) {
                            // Spreading the fingers lowers the value. From base 0.5, doubling the
                            // distance gives 0.5 + (1 - 2) = -0.5, clamped to 0, and halving it
                            // gives 1.0.
                            scale = Math.min(1, Math.max(0, baseScale + (1 - distance / initialPinchDistance)));
                            onPinchScale(scale);
                        }
                    }
                    break;
            }
            // Updated after every event that does not return early, so drag deltas are measured
            // from the last event of any kind.
            prevPoint.x = ev.getX();
            prevPoint.y = ev.getY();
        } catch (Throwable throwable) {
            MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(throwable, "TouchControl");
        }
        return true;
    }

    /**
     * Set at each pinch start, and only accepted above 10 px, so the division by it in the pinch
     * branch stays away from zero.
     */
    float initialPinchDistance = 1;

    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
