/*
 * Boots the app on a 720×1280 surface and draws frames until PlayState. It then checks that the
 * mesh loader is idle, level 0 is current, and nothing was logged with tag ERROR.
 */
package com.selrarel.cinderellarun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheMeshesAndLandsOnPlayState() throws InterruptedException {
        AppHarness app = new AppHarness(720, 1280);
        app.frameUntil("PlayState");
        assertTrue(app.renderer.meshLoader.isIdle());
        assertEquals(0, app.activity.getCurrentScene().levelIndex);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertTrue(item.msg, !item.tag.equals("ERROR"));
    }
}
