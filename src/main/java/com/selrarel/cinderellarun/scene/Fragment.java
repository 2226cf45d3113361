/*
 * Base for screens. handleEvent sends each queued controller event, by type, to the matching
 * abstract callback and plays the click sound before a click is handled. The coordinates it passes
 * on are fractions of the surface size.
 */
package com.selrarel.cinderellarun.scene;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.SoundManager;

/**
 * Base for screens. GameController calls start, onStart and enter on entry, stop on leave, and
 * draw every frame.
 */
public abstract class Fragment {

    void handleEvent(GameController.Event currentEvent) {
        // Each of the four event types has a case. Only Move passes the event's timestamp along.
        switch (currentEvent.type) {
            case Click: {
                MyApplication.getMainActivity().playSound(SoundManager.clickSoundId);
                onClick(currentEvent.x, currentEvent.y);
                break;
            }

            case DeselectAll: {
                deselectAll();
                break;
            }
            case Select: {
                onSelect(currentEvent.x, currentEvent.y);
                break;
            }
            case Move: {
                onMove(currentEvent.x, currentEvent.y, currentEvent.time);
                break;
            }
        }

    }

    abstract void enter();

    abstract void onSelect(float x, float y);

    abstract void onMove(float x, float y, long time);

    abstract void draw();

    abstract void onClick(float x, float y);

    abstract void start();

    abstract void onStart();

    abstract void stop();

    abstract void deselectAll();

    public abstract void goBack();
}
