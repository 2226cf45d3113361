/*
 * Owns every screen and the one that is current, and turns raw input into queued events. The
 * click, select, move and deselectAll methods divide pixel positions by the surface size and add
 * events to a concurrent queue. processEvents then drains that queue into the current screen's
 * handleEvent. Screens ask for a change through setPendingState, and switchState applies it once
 * per call: stop on the old screen, then start, onStart and enter on the new one, then draw.
 */
package com.selrarel.cinderellarun.scene;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.mesh.MeshRenderer;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GameController {
    /**
     * This is a concurrent queue because events are added by the input methods and removed by
     * processEvents.
     */
    private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue();
    public LoadingState loadingState;
    MeshRenderer viewport;
    public Fragment currentState;
    public PlayState playState;
    private Fragment pendingState;
    public PaintScreen paintScreen;
    public MenuState menuState;
    public PlayScreen playScreen;

    public PauseScreen pauseScreen;
    ExitState exitState;

    public BackgroundState backgroundState;

    static final float[] magentaColor = new float[]{1, 0, 1, 0.5f};
    static final float[] yellowColor = new float[]{1, 1, 0, 0.5f};
    public HelpState helpState;

    public GameController(MeshRenderer viewport) {
        this.viewport = viewport;
        loadingState = new LoadingState(this);
        // Current and pending both start as loadingState, so switchState only draws until a screen
        // asks for a change.
        currentState = loadingState;
        pendingState = loadingState;
        playState = new PlayState(this);
        paintScreen = new PaintScreen(this);
        menuState = new MenuState(this);
        playScreen = new PlayScreen(this);
        pauseScreen = new PauseScreen(this);
        exitState = new ExitState(this);
        backgroundState = new BackgroundState(this);
        helpState = new HelpState(this);
    }

    public void update() {
        // Runs start on the current screen again, which for most screens redoes their layout.
        currentState.start();
    }

    // Coordinates are queued relative to the viewport size
    public void select(float x, float y) {
        // A touch at x = 540 on a 1080-wide surface is queued as 0.5.
        float xp = x / viewport.surfaceWidth;
        float yp = y / viewport.surfaceHeight;
        events.add(new Event(EventType.Select, xp, yp));
    }

    public void setPendingState(Fragment state) {
        this.pendingState = state;
    }

    public void processEvents() {
        while (!events.isEmpty()) {
            try {
                Event currentEvent = events.poll();
                if (currentEvent == null) {
                    continue;
                }
                // Each event's exceptions are logged inside the loop, so one failing event does
                // not drop the ones queued after it.
                currentState.handleEvent(currentEvent);
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                MyApplication.getMainActivity().getCrashReporter().logException(e);
            }
        }
    }

    public void click(float x, float y) {
        float xp = x / viewport.surfaceWidth;
        float yp = y / viewport.surfaceHeight;
        events.add(new Event(EventType.Click, xp, yp));
    }

    public void switchState() {
        // With no pending change this is just the per-frame draw.
        if (currentState == pendingState) {
            currentState.draw();
            return;
        }
        currentState.stop();
        // The new screen's start runs before it becomes currentState, and onStart and enter run
        // after.
        pendingState.start();
        currentState = pendingState;
        pendingState.onStart();
        pendingState.enter();
        currentState.draw();
    }

    enum EventType {Select, DeselectAll, Click, Move}

    public void move(float x, float y) {
        float xp = x / viewport.surfaceWidth;
        float yp = y / viewport.surfaceHeight;
        events.add(new Event(EventType.Move, xp, yp));
    }

    class Event {

        EventType type;
        float x;
        float y;
        long time;

        Event(EventType type, float x, float y) {

            this.type = type;
            this.x = x;
            this.y = y;
            // Stamped when the event is created, which is when it is queued, not when it is
            // handled.
            this.time = System.currentTimeMillis();
        }
    }

    public void deselectAll() {
        // Coordinates are unused for this type, so 0,0 is passed.
        events.add(new Event(EventType.DeselectAll, 0, 0));
    }


}
