/*
 * Drives the app from a plain-text script, acting only as the device. Each non-blank line has
 * anything from '#' onward cut off, is split on whitespace, and is sent by its first word to an
 * action: build or rebuild the activity, size the GL surface, draw frames, send touches or back
 * presses, run an automatic player, or print state. The activity, the surface size and the frame
 * counter are fields that live across commands, so a script must begin with "start" before
 * anything touches the activity. Each drawn frame builds one status line and prints it only when
 * it differs from the previous one. After the script ends, logged errors are printed by their
 * first line.
 */
package com.selrarel.cinderellarun;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.analytics.GoogleAnalytics;

import com.selrarel.cinderellarun.mesh.MeshRenderer;
import com.selrarel.cinderellarun.mesh.SceneRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The program's start under Robolectric, which stands in for the phone. This example does only
 * the device's part: it gives the GL renderer its surface and frames, and passes the touches and
 * back presses read from an input file (-Dstart.input, default example/input.txt), printing the
 * screens and level states it goes through. The game's own timer runs the level.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Kept so that "restart" can pause, stop and destroy the current activity before a new one is
     * built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Width and height are the pixel size from the last "surface" command, and script coordinates
     * are fractions multiplied by them, so before that command every touch lands at 0. The frame
     * field only labels printed lines and restarts at 0 with each "start".
     */
    private int width, height, frame;
    /**
     * The previous frame's status line. It is reset on start so the first frame of a new activity
     * always prints.
     */
    private String lastLine = "";

    @Test
    public void run() throws Exception {
        // The script path comes from the start.input system property and is resolved against the
        // working directory. Try-with-resources closes the reader even when a command throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("start.input", "example/input.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "tap 0.5 0.5 # play" becomes "tap 0.5 0.5". A line that held only a comment
                // becomes empty and is skipped.
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) continue;
                // The command is echoed before its output, so printed frames appear under the line
                // that caused them.
                System.out.println("> " + line);
                command(line.split("\\s+"));
            }
        }
        // ShadowLog keeps every log call of the run. Only entries tagged ERROR are reported, cut
        // at the first "\n\tat " so just the message line of a stack trace shows.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("ERROR")) System.out.println("exception logged: " + item.msg.split("\n\tat ")[0]);
        }
    }

    /**
     * c[0] is the verb and the rest are its arguments. A missing argument throws
     * ArrayIndexOutOfBoundsException and an unknown verb throws IllegalArgumentException; either
     * ends the run.
     */
    private void command(String[] c) throws Exception {
        switch (c[0]) {
            case "start":
                // setup() takes the new activity through creation up to resumed.
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                activity = controller.get();
                frame = 0;
                lastLine = "";
                break;
            case "restart":
                // The new activity keeps the old width and height, but its renderer has not seen a
                // surface until another "surface" command.
                controller.pause().stop().destroy();
                command(new String[]{"start"});
                break;
            case "surface":
                width = Integer.parseInt(c[1]);
                height = Integer.parseInt(c[2]);
                // onSurfaceCreated runs only while no scene renderer exists. A later "surface",
                // for example going from 720 1280 to 1280 720, only resizes. The renderer is
                // called directly with null GL arguments.
                if (activity.getGlView().renderer.sceneRenderer == null) activity.getGlView().renderer.onSurfaceCreated(null, null);
                activity.getGlView().renderer.onSurfaceChanged(null, width, height);
                break;
            case "frames":
                // Counts down from the given number, so "frames 0" draws nothing.
                for (int i = Integer.parseInt(c[1]); i > 0; i--) frame();
                break;
            case "until":
                // Capped at 3000 frames, which is at least 90 s given the 30 ms sleep in each
                // frame. Reaching the cap is silent, so a misspelled state name simply runs all
                // 3000 frames.
                for (int i = 0; i < 3000 && !screen().equals(c[1]); i++) frame();
                break;
            case "tap":
                // Start and end coincide, so touch sends only a down and an up, with no moves.
                touch(x(c[1]), y(c[2]), x(c[1]), y(c[2]));
                break;
            case "swipe":
                touch(x(c[1]), y(c[2]), x(c[3]), y(c[4]));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "play":
                play(c[1]);
                break;
            case "print":
                // getNextStartedActivity takes the next intent off the shadow's queue. A second
                // print therefore shows the following intent, or null.
                System.out.println("dressColor=" + Arrays.toString(activity.dressColor) + " stars=" + MainActivity.getTotalStars()
                        + " finishing=" + activity.isFinishing() + " started=" + Shadows.shadowOf(activity).getNextStartedActivity());
                ShadowSoundPool sounds = Shadows.shadowOf(SoundManager.getSoundPool().getSoundPool());
                // wasResourcePlayed answers for the whole life of the pool unless it was cleared,
                // not just since the previous print.
                System.out.println("sounds played: click=" + sounds.wasResourcePlayed(R.raw.click) + " win=" + sounds.wasResourcePlayed(R.raw.win)
                        + " music=" + sounds.wasResourcePlayed(R.raw.music));
                break;
            case "menu":
                System.out.println(activity.getGlView().renderer.hudRenderer.menuState.text());
                break;
            case "hits":
                // Prints each recorded hit of the tracker for the app's tracking id as its map of
                // fields.
                for (Map<String, String> hit : GoogleAnalytics.getInstance(activity).newTracker(MainActivity.trackingId).hits()) {
                    System.out.println("tracker hit: " + hit);
                }
                break;
            default:
                throw new IllegalArgumentException(c[0]);
        }
    }

    private float x(String fraction) {
        // With width 720, "0.25" gives x = 180.
        return Float.parseFloat(fraction) * width;
    }

    private float y(String fraction) {
        return Float.parseFloat(fraction) * height;
    }

    /**
     * Gives the simple class name of the HUD's current state, for example "PlayState", or "-"
     * while no HUD renderer exists. The "until" command compares its argument against this name.
     */
    private String screen() {
        MeshRenderer renderer = activity.getGlView().renderer;
        return renderer.hudRenderer == null ? "-" : renderer.hudRenderer.currentState.getClass().getSimpleName();
    }

    private void frame() throws Exception {
        // Frames are drawn directly on the renderer. The sleep gives the level's timer real time
        // between them, so progress per frame depends on wall-clock time, not on the frame count.
        activity.getGlView().renderer.onDrawFrame(null);
        frame++;
        Thread.sleep(30);
        String line = screen();
        // While loading, the widget's private text field is read by reflection and quoted in the
        // line.
        if (activity.getGlView().renderer.hudRenderer.loadingState != null) {
            Object widget = activity.getGlView().renderer.hudRenderer.loadingState.loadingWidget;
            Field text = widget.getClass().getDeclaredField("text");
            text.setAccessible(true);
            line += " \"" + text.get(widget) + "\"";
        }
        GameLevel level = activity.getCurrentScene();
        Track.Runner runner = (Track.Runner) level.gameField;
        // z is rounded to a whole row, so movement within a row does not change the line and does
        // not print a frame on every draw.
        line += " | level " + level.levelIndex + " attempt " + level.attempts + " z=" + Math.round(runner.z)
                + (runner.goingRight ? " right" : " left") + " bonuses=" + level.bonusCounter
                + (level.finished ? (level.won ? " WON" : " FELL") : "");
        SceneRenderer scene = activity.getGlView().renderer.sceneRenderer;
        // Sparks and butterflies are shown only once the scene has both the particle system and
        // the butterfly layer.
        if (scene != null && scene.particleSystem != null && scene.butterflyLayer != null) {
            line += " sparks=" + size(scene.particleSystem, "particles") + " butterflies=" + size(scene.butterflyLayer, "butterflies");
        }
        // Only changes are printed, but lastLine is updated on every frame either way.
        if (!line.equals(lastLine)) System.out.println("frame " + frame + ": " + line);
        lastLine = line;
    }

    /**
     * The size of a list the scene keeps to itself.
     */
    private static int size(Object owner, String field) throws Exception {
        // getDeclaredField looks only at the owner's exact class, not its superclasses.
        // setAccessible lifts the private access, and a field that is not a List fails the cast.
        Field list = owner.getClass().getDeclaredField(field);
        list.setAccessible(true);
        return ((List<?>) list.get(owner)).size();
    }

    private void touch(float x0, float y0, float x1, float y1) {
        // All events share one down time, as one gesture does. Moves come 10 ms apart and the up
        // comes 60 ms after the down.
        long down = SystemClock.uptimeMillis();
        activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Sends five moves, each a fifth further along, only when the end differs from the start.
        // A swipe from 0.5 to 0.9 of 720 moves through x = 417.6, 475.2, 532.8, 590.4 and 648,
        // then lifts at 648.
        for (int i = 1; i <= 5 && (x1 != x0 || y1 != y0); i++) {
            activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * A player: watches the road ahead of the runner and steers with taps on the screen's halves
     * or with swipes, until the level ends.
     */
    private void play(String how) throws Exception {
        // The cast fails unless the current scene is a Track, so the script must reach a level
        // before "play".
        Track track = (Track) activity.getCurrentScene();
        // Each pass looks at the road, steers if needed, then draws one frame. The loop stops at
        // the end of the level or after 3000 frames.
        for (int i = 0; i < 3000 && !track.finished; i++) {
            Track.Runner runner = (Track.Runner) track.gameField;
            int row = (int) Math.floor(runner.z);
            // With z = 4.0 the runner sits on row 4 and leaves it next. With z = 4.3 it has
            // already left row 4, so the next step to decide is from row 5.
            int leaving = runner.z == row ? row : row + 1;
            float[] from = track.positions.get(leaving), next = track.positions.get(leaving + 1);
            // x rising from the leaving row to the next means the road goes right. The player
            // steers only when that differs from the runner's direction, and does nothing past the
            // last row, where next is null.
            if (next != null && (next[0] > from[0]) != runner.goingRight) {
                boolean right = next[0] > from[0];
                // Taps land on the half of the screen to turn toward, at 0.8 or 0.2 of the width.
                // Any word other than "taps" plays with swipes from the centre to 0.9 or 0.1.
                if (how.equals("taps")) touch(right ? 0.8f * width : 0.2f * width, 0.5f * height, right ? 0.8f * width : 0.2f * width, 0.5f * height);
                else touch(0.5f * width, 0.5f * height, (right ? 0.9f : 0.1f) * width, 0.5f * height);
            }
            frame();
        }
    }
}
