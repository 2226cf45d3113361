/*
 * Tests the screen shown on back from PlayState. It holds a promotion banner that opens the store
 * listing, Resume and Exit buttons, and an exit on the next back. The promotion loads on a thread
 * started from a tick, so the shared helper ticks until it is ready before pressing back. Started
 * intents are read from the activity's shadow queue, and after each test any log entry tagged
 * ERROR fails it.
 */
package com.selrarel.cinderellarun.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.selrarel.cinderellarun.AdSettings;
import com.selrarel.cinderellarun.AppHarness;
import com.selrarel.cinderellarun.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ExitStateTest {

    @After
    public void nothingFailedOnTheWay() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertNotEquals(item.msg, "ERROR", item.tag);
    }

    /**
     * PlayState with the promotion loaded (its thread starts in a tick), then back.
     */
    private static AppHarness exitScreen() throws InterruptedException {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        long end = System.currentTimeMillis() + 15000; // other tracked threads may start first
        // Ticks with 5 ms pauses until the banner is ready or 15 s pass; the assertion after the
        // loop reports a timeout.
        while (!MainActivity.getAdSettings().ads.isReady() && System.currentTimeMillis() < end) {
            app.ticks(1);
            Thread.sleep(5);
        }
        assertTrue(MainActivity.getAdSettings().ads.isReady());
        app.activity.onBackPressed();
        return app.frameUntil("ExitState");
    }

    private static Intent started(AppHarness app) {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static String details() {
        return "details?id=" + MainActivity.getAdSettings().ads.packageName;
    }

    @Test
    public void backShowsTheExitScreenWhereTheBannerOpensTheMarketResumeReturnsAndASecondBackExits() throws Exception {
        AppHarness app = exitScreen();
        Bitmap banner = MainActivity.getAdSettings().ads.banner;
        int left = banner.getWidth(), right = 0; // of the title painted along the banner's top
        // Scans the top 50 rows for pixels that differ from the left-edge middle pixel, taken as
        // the banner's background.
        for (int x = 0; x < banner.getWidth(); x++)
            for (int y = 0; y < 50; y++)
                if (banner.getPixel(x, y) != banner.getPixel(0, banner.getHeight() / 2)) {
                    left = Math.min(left, x);
                    right = x;
                }
        // The left and right margins of the title must match within 12 px, which means it is
        // centred.
        assertEquals(banner.getWidth() - 1 - right, left, 12);
        app.tap(0.5f, 0.4f); // banner
        // The tap starts an intent whose data ends with the app's details query.
        assertTrue(started(app).getDataString().endsWith(details()));
        app.tap(0.75f, 0.7f); // Resume
        assertEquals("PlayState", app.screen());
        app.activity.onBackPressed();
        app.frameUntil("ExitState");
        // The first back on the exit screen after a Resume does not finish; the second one does.
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void theBannerOpensTheWebPageOrTheStoreAppOncePerTwoSecondsAndALateBackResumes() throws Exception {
        AppHarness app = exitScreen();
        app.tap(0.5f, 0.4f);
        Intent web = started(app);
        assertEquals("https://play.google.com/store/apps/" + details(), web.getDataString());
        // With no store app registered, the intent names no component.
        assertNull(web.getComponent());
        app.tap(0.5f, 0.4f); // within 2 s: ignored
        // A second tap within 2 s starts nothing.
        assertNull(started(app));

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
        // Registers an activity for VIEW on market: links, so the banner's intent now names it.
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
        Thread.sleep(2100); // past both the 2 s tap window and the 1 s back window
        app.tap(0.5f, 0.4f);
        Intent market = started(app);
        assertEquals("market://" + details(), market.getDataString());
        assertEquals(store, market.getComponent());

        // This back comes over 2 s after the exit screen opened and returns to PlayState instead
        // of finishing.
        app.activity.onBackPressed();
        app.frames(1);
        assertEquals("PlayState", app.screen());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void withoutAReadyBannerItsClicksDoNothingAndTheButtonsSitMidScreen() throws Exception {
        AdSettings old = MainActivity.getAdSettings();
        MainActivity.setAdSettings(new AdSettings()); // no tick runs, so it never loads
        try {
            AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
            app.activity.onBackPressed();
            app.frameUntil("ExitState");
            // With no ready banner, its tap starts nothing and the screen stays.
            app.tap(0.5f, 0.4f);
            assertNull(started(app));
            assertEquals("ExitState", app.screen());
            // Without a banner, Resume and Exit sit at half height instead of 0.7.
            app.tap(0.75f, 0.5f); // Resume
            assertEquals("PlayState", app.screen());
            app.activity.onBackPressed();
            app.frameUntil("ExitState");
            app.tap(0.25f, 0.5f); // Exit
            assertTrue(app.activity.isFinishing());
        } finally {
            // Puts back the shared ad settings for later tests.
            MainActivity.setAdSettings(old);
        }
    }
}
