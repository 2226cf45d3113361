/*
 * Drives the game through AppHarness, which taps, drags and runs frames at fractions of a 720 by
 * 1280 screen, to test screen changes, button hit testing and selection, and the dress colour
 * picked on the paint screen. Tests share stored values through Prefs and the application context,
 * and the After hook checks the log after each test. Most steps wait with frameUntil for a named
 * screen before the next input, so each tap acts on a known screen.
 */
package com.selrarel.cinderellarun.scene;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrarel.cinderellarun.AppHarness;
import com.selrarel.cinderellarun.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void nothingFailedOnTheWay() {
        // Fails the test if any log entry carries the tag "ERROR", reporting that entry's message
        // as the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertNotEquals(item.msg, "ERROR", item.tag);
    }

    private static GameController hud(AppHarness app) {
        return app.renderer.hudRenderer;
    }

    /**
     * Presses back and waits until the play screen shows again; every back press in these tests is
     * expected to return there.
     */
    private static void back(AppHarness app) throws InterruptedException {
        app.activity.onBackPressed();
        app.frameUntil("PlayState");
    }

    private static AppHarness paintScreen() throws InterruptedException {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        // From the play screen, a tap at the centre, 57 percent down, opens the paint screen.
        app.tap(0.5f, 0.57f);
        return app.frameUntil("PaintScreen");
    }

    @Test
    public void playStateReachesEveryScreenAndThePickedColourSurvivesARestart() throws Exception {
        Prefs.putInt("levelId", ctx, 1);
        Prefs.putInt("level_0", ctx, 3);
        Prefs.putInt("level_1", ctx, 2);
        AppHarness app = paintScreen();
        float[] before = app.activity.dressColor.clone();
        app.touch(0.6f, 0.8f, 0.7f, 0.85f);
        assertFalse(Arrays.equals(before, app.activity.dressColor));
        app.tap(0.15f, 0.77f); // Close
        assertEquals("PlayState", app.screen());
        // The label is expected to read 5, the 3 plus 2 stars stored for level_0 and level_1
        // above.
        assertEquals("5", hud(app).playState.starsLabel.text);

        app.tap(0.5f, 0.57f);
        back(app.frameUntil("PaintScreen"));
        app.tap(0.5f, 0.69f);
        back(app.frameUntil("MenuState"));
        app.tap(0.5f, 0.45f);
        back(app.frameUntil("PauseScreen"));
        back(app.enterLevel());
        app.enterLevel();
        // Reports a surface with width and height swapped, as a rotation would, after which the
        // game is expected to show the pause screen.
        app.renderer.onSurfaceChanged(null, 1280, 720);
        app.frameUntil("PauseScreen");

        // A fresh harness reads back what the first one stored, so the colour and its gradient
        // offset must match exactly.
        AppHarness restarted = new AppHarness(720, 1280).frameUntil("PlayState");
        assertArrayEquals(app.activity.dressColor, restarted.activity.dressColor, 0);
        assertArrayEquals(hud(app).paintScreen.paintPanel.selectedColor.offset, hud(restarted).paintScreen.paintPanel.selectedColor.offset, 0);
    }

    @Test
    public void withADisplayConfigThePaintPanelGainsOneHatButton() throws Exception {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        // With a display config set, the reopened paint panel is expected to hold a single button
        // bound to the hat colour.
        app.activity.displayConfig = app.renderer.textures;
        app.tap(0.5f, 0.57f);
        back(app.frameUntil("PaintScreen"));
        app.tap(0.5f, 0.57f);
        app.frameUntil("PaintScreen");
        List<PaintScreen.PaintPanel.ColorButton> buttons = hud(app).paintScreen.paintPanel.buttons;
        assertEquals(1, buttons.size());
        assertSame(app.activity.hatColor, buttons.get(0).color); // the hat's colour
    }

    @Test
    public void aButtonContainsItsEdgesAndNothingBeyond() {
        UiButton b = new UiButton(new AppHarness(720, 1280).renderer, null) {
            public void onClick() {
            }
        };
        b.x = 0.5f;
        b.y = 0.5f;
        b.width = 0.5f;
        b.height = 0.25f;
        // With centre 0.5, 0.5 and size 0.5 by 0.25, the edges are 0.25 and 0.75 across and 0.375
        // and 0.625 down; both corners count as inside.
        assertTrue(b.contains(0.25f, 0.375f) && b.contains(0.75f, 0.625f));
        assertFalse(b.contains(0.24f, 0.5f) || b.contains(0.76f, 0.5f));
        assertFalse(b.contains(0.5f, 0.37f) || b.contains(0.5f, 0.63f));
    }

    private static void touch(AppHarness app, int action, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // Fractions are turned into pixels, e.g. 0.5 of 720 is 360, and one frame runs so the
        // event is handled before the caller checks.
        app.activity.getGlView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, fx * app.width, fy * app.height, 0));
        app.frames(1);
    }

    private static boolean[] selected(List<UiButton> buttons) throws Exception {
        // The selected flag is private, so it is read by reflection for each button in list order.
        Field f = UiButton.class.getDeclaredField("selected");
        f.setAccessible(true);
        boolean[] s = new boolean[buttons.size()];
        for (int i = 0; i < s.length; i++) s[i] = f.getBoolean(buttons.get(i));
        return s;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlyTheButtonUnderTheFingerIsSelectedAndAClickClearsIt() throws Exception {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        Field f = PlayState.class.getDeclaredField("widgets");
        f.setAccessible(true);
        List<UiButton> buttons = (List<UiButton>) f.get(hud(app).playState);
        touch(app, MotionEvent.ACTION_DOWN, 0.5f, 0.45f);
        // A finger down at 45 percent height selects only the first of the three play screen
        // buttons; moving to 57 percent hands the selection to the second.
        assertArrayEquals(new boolean[]{true, false, false}, selected(buttons));
        touch(app, MotionEvent.ACTION_MOVE, 0.5f, 0.57f);
        assertArrayEquals(new boolean[]{false, true, false}, selected(buttons));
        // Coordinates here are pixels, 72 by 384, outside every button.
        hud(app).click(0.1f * 720, 0.3f * 1280); // a click beside the buttons, finger still down
        app.frames(1);
        assertArrayEquals(new boolean[3], selected(buttons));
        assertEquals("PlayState", app.screen());
    }

    @Test
    public void aDragOnTheGradientPicksThePixelUnderTheFingerAndSavesItWithItsOffset() throws Exception {
        AppHarness app = paintScreen();
        float[] before = app.activity.dressColor.clone();
        app.touch(0.2f, 0.3f, 0.3f, 0.35f); // beside the gradient: ignored
        assertArrayEquals(before, app.activity.dressColor, 0);
        assertNull(Prefs.getInt("Skirt", ctx));

        app.touch(0.6f, 0.8f, 0.7f, 0.85f);
        PaintScreen.PaintPanel panel = hud(app).paintScreen.paintPanel;
        UiButton g = panel.gradient;
        float sx = Prefs.getFloat("Skirt_x", ctx), sy = Prefs.getFloat("Skirt_y", ctx);
        // The stored offset is relative to the gradient, whose x is a centre: a finger at g.x
        // gives 0.5, and one half a width to the right gives 1.
        assertEquals((0.7f - g.x) / g.width + 0.5f, sx, 1e-4);
        assertEquals((0.85f - g.y) / g.height + 0.5f, sy, 1e-4);
        int w = panel.gradient.pixels.getWidth(), h = panel.gradient.pixels.getHeight();
        // The offset times the bitmap size picks the pixel whose colour is expected to be stored
        // and applied.
        int pixel = panel.gradient.pixels.getPixel((int) (w * sx), (int) (h * sy));
        assertEquals(pixel, (int) Prefs.getInt("Skirt", ctx));
        // Each channel is divided by 256 and alpha is fixed at 1 to build the expected dress
        // colour.
        float[] rgb = {Color.red(pixel) / 256f, Color.green(pixel) / 256f, Color.blue(pixel) / 256f, 1};
        assertArrayEquals(rgb, app.activity.dressColor, 0);
        assertEquals(0.7f, panel.cross.x, 1e-4); // the cross sits under the finger
        assertEquals(0.85f, panel.cross.y, 1e-4);
    }

    @Test
    public void withNoStoredColourTheSkirtTakesTheDefaultsIgnoringStrayOffsets() throws Exception {
        // An x offset stored without any colour must not move the default selection.
        Prefs.putFloat("Skirt_x", ctx, 0.9f);
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        int d = -4379967;
        float[] rgb = {Color.red(d) / 256f, Color.green(d) / 256f, Color.blue(d) / 256f, 1};
        assertArrayEquals(rgb, app.activity.dressColor, 0);
        assertArrayEquals(new float[]{0.17f, 0.29f}, hud(app).paintScreen.paintPanel.selectedColor.offset, 0);
    }
}
