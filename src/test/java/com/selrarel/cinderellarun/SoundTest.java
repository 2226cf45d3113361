package com.selrarel.cinderellarun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Test
    public void clicksMusicAndWinArePlayedAlongTheGame() throws InterruptedException {
        MainActivity.controlType = MainActivity.ControlType.buttonsAndSwipes;
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        ShadowSoundPool pool = shadowOf(SoundManager.getSoundPool().getSoundPool());
        pool.clearPlayed();
        app.tap(0.5f, 0.45f);
        assertTrue(pool.wasResourcePlayed(R.raw.click));
        assertFalse(pool.wasResourcePlayed(R.raw.music));
        app.frameUntil("PauseScreen").tap(0.5f, 0.4f);
        app.frameUntil("PlayScreen");
        assertTrue(pool.wasResourcePlayed(R.raw.music));
        assertFalse(pool.wasResourcePlayed(R.raw.win));
        TrackTest.playToTheTop(app);
        assertTrue(pool.wasResourcePlayed(R.raw.win));
    }

    @Test
    public void aFullPoolReplacesItsLowestPriorityStreamUnlessItOutranksTheNewSound() {
        // Streams play and stop through SoundManager's shared pool, so this wrapper becomes it.
        SoundPoolWrapper shared = SoundManager.soundPool;
        SoundPoolWrapper wrapper = SoundManager.soundPool = new SoundPoolWrapper(2, 2);
        int sound = wrapper.loadSound(R.raw.click, 1, 60000); // no stream ends during the test
        for (int priority : new int[]{2, 1, 0, 1, 3, 1}) wrapper.playSound(sound, 1, priority);
        SoundManager.soundPool = shared;
        // 0 is dropped (1 outranks it), the second 1 replaces the first, 3 replaces that 1, and
        // the last 1 is dropped since the 2 and 3 outrank it.
        List<Integer> played = new ArrayList<>();
        for (ShadowSoundPool.Playback playback : shadowOf(wrapper.getSoundPool()).getResourcePlaybacks(R.raw.click)) {
            played.add(playback.priority);
        }
        assertEquals(List.of(2, 1, 1, 3), played);
    }
}
