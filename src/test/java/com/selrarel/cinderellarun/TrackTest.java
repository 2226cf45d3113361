/*
 * Tests the running level. Steering with the road keeps the runner on and steering against it
 * drops it, a bonus counts once, a win saves the best bonus count and unlocks the next level, each
 * control type reads touches its own way, and one level index always builds the same road. Every
 * test but the last first brings the app to PlayState so the activity and context exist. Some then
 * build Track objects directly and call the runner's update or onWin by hand instead of waiting on
 * the game timer. The static helpers also let other tests play a level to its end.
 */
package com.selrarel.cinderellarun;

import static org.junit.Assert.*;

import com.selrarel.cinderellarun.MainActivity.ControlType;
import com.selrarel.cinderellarun.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * controlType is a static field that several tests change, so it is put back after each test.
     */
    @After
    public void restoreControls() {
        MainActivity.controlType = ControlType.buttonsAndSwipes;
    }

    static Track track(AppHarness app) {
        return (Track) app.activity.getCurrentScene();
    }

    /** A player: looks at the step the runner leaves next and taps the half it must go to. */
    static void playToTheTop(AppHarness app) {
        Track t = track(app);
        Track.Runner r = (Track.Runner) t.gameField;
        for (int i = 0; i < 2000 && !t.finished; i++) {
            // With stepTick at 0 the runner leaves its own row next; in the middle of a step it
            // leaves the row after.
            int leaving = r.stepTick == 0 ? r.row : r.row + 1;
            float[] from = t.positions.get(leaving), next = t.positions.get(leaving + 1);
            // Taps the half opposite the current direction, for example at 0.2 while going right,
            // but only where the road turns.
            if (next != null && (next[0] > from[0]) != r.goingRight) app.tap(r.goingRight ? 0.2f : 0.8f, 0.5f);
            app.ticks(1);
        }
    }

    /** Ticks until the countdown replaces the level, then draws frames to PlayState. */
    static void countdown(AppHarness app) throws InterruptedException {
        GameLevel old = app.activity.getCurrentScene();
        // Ticks until the level is replaced after a fall or a win, for at most 500 ticks.
        for (int i = 0; i < 500 && app.activity.getCurrentScene() == old; i++) app.ticks(1);
        app.frameUntil("PlayState");
    }

    static Integer pref(String key) {
        return Prefs.getInt(key, MyApplication.getAppContext());
    }

    @Test
    public void fallingRestartsTheLevelAndWinningUnlocksTheNext() throws InterruptedException {
        MainActivity.controlType = ControlType.buttonsAndSwipes;
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState").enterLevel();
        app.ticks(80); // nobody steers: level 0 turns left at row 9, the runner falls
        assertTrue(track(app).finished);
        assertFalse(track(app).won);
        countdown(app);
        assertEquals(0, track(app).levelIndex);
        assertEquals(1, track(app).attempts);

        app.enterLevel();
        Track t = track(app);
        // Counted before play, because collecting a bonus removes it from the map, which ends
        // empty.
        int bonuses = t.bonuses.size();
        playToTheTop(app);
        assertTrue(t.won);
        assertEquals(t.lastRow, ((Track.Runner) t.gameField).row);
        assertEquals(bonuses, t.bonusCounter);
        assertEquals(0, t.bonuses.size());
        // A run that collects every bonus stores that count as level 0's best, unlocks index 1,
        // and makes the star total equal to it.
        assertEquals(bonuses, (int) pref("level_0"));
        assertEquals(1, (int) pref("levelId"));
        assertEquals(bonuses, MainActivity.getTotalStars());
        app.frames(1);
        // One frame after the win the HUD shows BackgroundState. The countdown then brings level
        // 1, which starts with 0 attempts.
        assertEquals("BackgroundState", app.screen());
        countdown(app);
        assertEquals(1, track(app).levelIndex);
        assertEquals(0, track(app).attempts);
    }

    @Test
    public void onlyTheRoadsDirectionKeepsTheRunnerOn() throws InterruptedException {
        new AppHarness(720, 1280).frameUntil("PlayState");
        for (boolean turn : new boolean[]{false, true}) {
            Track t = new Track(0); // rows 0..9 go right, row 10 left
            Track.Runner r = (Track.Runner) t.gameField;
            // 9 full steps bring the runner to row 9, still on the road going right.
            for (int i = 0; i < 9 * Track.STEP_TICKS; i++) r.update();
            assertFalse(t.finished);
            r.goingRight = !turn;
            r.update();
            // At the turn, going right ends the level as a fall, not a win. Going left keeps the
            // runner on, and one more full step brings it to row 10 while a fallen runner stays on
            // row 9.
            assertEquals(!turn, t.finished);
            assertFalse(t.won);
            for (int i = 0; i < Track.STEP_TICKS; i++) r.update();
            assertEquals(turn ? 10 : 9, r.row);
        }
    }

    @Test
    public void aBonusCountsOnceAndIsRemoved() throws InterruptedException {
        new AppHarness(720, 1280).frameUntil("PlayState");
        Track t = new Track(0);
        assertNotNull(t.bonuses.get(5));
        assertNull(t.bonuses.get(6));
        // Collecting the same row twice, and collecting a row without a bonus, add nothing, so the
        // counter ends at 1.
        t.collectBonus(5);
        t.collectBonus(5);
        t.collectBonus(6);
        assertEquals(1, t.bonusCounter);
        assertNull(t.bonuses.get(5));
    }

    @Test
    public void theSavedBestAndUnlockedLevelNeverDecrease() throws InterruptedException {
        new AppHarness(720, 1280).frameUntil("PlayState");
        int[][] wins = {{0, 5}, {0, 3}, {2, 4}, {0, 7}}; // level, bonuses
        int[][] stored = {{5, 1}, {5, 1}, {4, 3}, {7, 3}}; // level_N, levelId
        // Trace: level 0 won with 5 stores 5 and unlocks 1. A later 3 leaves the 5. Level 2 won
        // with 4 stores 4 and unlocks 3. Level 0 won with 7 raises the best to 7 but leaves the
        // unlock at 3. The star total is 7 + 4 = 11.
        for (int i = 0; i < wins.length; i++) {
            Track t = new Track(wins[i][0]);
            t.bonusCounter = wins[i][1];
            t.onWin();
            assertEquals(stored[i][0], (int) pref("level_" + wins[i][0]));
            assertEquals(stored[i][1], (int) pref("levelId"));
        }
        assertEquals(11, MainActivity.getTotalStars());
    }

    @Test
    public void eachControlTypeSteersItsOwnWay() throws InterruptedException {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState").enterLevel();
        Track.Runner r = (Track.Runner) track(app).gameField;
        // With buttons, only the half touched at the down decides the direction.
        MainActivity.controlType = ControlType.buttons;
        app.tap(0.8f, 0.5f);
        assertTrue(r.goingRight);
        app.touch(0.2f, 0.5f, 0.8f, 0.5f); // touch on the left half, swipe right: only the touch counts
        assertFalse(r.goingRight);
        // With swipes, a tap changes nothing and a drag to the right turns right.
        MainActivity.controlType = ControlType.swipes;
        app.tap(0.8f, 0.5f);
        assertFalse(r.goingRight);
        app.touch(0.2f, 0.5f, 0.8f, 0.5f);
        assertTrue(r.goingRight);
        // With taptap, each tap flips the direction wherever it lands: right to left, then back to
        // right.
        MainActivity.controlType = ControlType.taptap;
        app.tap(0.8f, 0.5f);
        assertFalse(r.goingRight);
        app.tap(0.8f, 0.5f);
        assertTrue(r.goingRight);
        // Once the level is finished, taps no longer steer.
        track(app).finished = true;
        app.tap(0.8f, 0.5f);
        assertTrue(r.goingRight);
        track(app).finished = false;
        app.activity.onBackPressed();
        app.frameUntil("PlayState");
        app.tap(0.9f, 0.9f);
        assertTrue(r.goingRight);
    }

    @Test
    public void aLevelIndexAlwaysBuildsTheSameRoad() {
        // Two tracks of the same index must match row by row in positions and in bonus colours.
        Track a = new Track(3), b = new Track(3);
        assertEquals(a.lastRow, b.lastRow);
        for (int row = 0; row <= a.lastRow; row++) {
            assertArrayEquals(a.positions.get(row), b.positions.get(row), 0);
            Track.Bonus x = a.bonuses.get(row), y = b.bonuses.get(row);
            assertEquals(x == null, y == null);
            if (x != null) assertTrue(Arrays.equals(x.color, y.color));
        }
    }
}
