/*
 * Robolectric tests of the rates download against a server on local port 36487. The server is
 * either the real RateServer, shared by two simulated devices, or Replier, which answers scripted
 * replies and records what this test's device sends. Each test starts a fresh app with a known
 * device id and waits for the downloads that ThreadPool starts. It then reads the rates menu text
 * by reflection and finally checks that nothing was logged with the ERROR tag.
 */
package com.selrarel.cinderellarun;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.selrarel.cinderellarun.scene.MenuState;
import com.selrarel.cinderellarun.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rateserver.RateServer;

@RunWith(RobolectricTestRunner.class)
public class RateDownloaderTest {
    /**
     * END closes a complete reply or request. ID is the device id that Replier uses to tell this
     * test's requests from others.
     */
    private static final String END = "|?!|!|!?|", ID = "rate-test";

    @Test
    public void twoDevicesAreRankedByStarsOnTheRatesScreen() throws Exception {
        // The same port that Replier binds, so the two kinds of test can't serve at the same time.
        RateServer server = new RateServer(36487);
        server.start();
        try {
            // startsWith: a test run elsewhere on this machine may add a lower entry.
            assertThat(menu(device("device-a", 3)), startsWith("Level 1\n1. Player  3"));
            // The second device's 5 stars rank above the first device's 3.
            assertThat(menu(device("device-b", 5)), startsWith("Level 1\n1. Player  5\n2. Player  3"));
        } finally {
            server.stop();
        }
        noErrors();
    }

    @Test
    public void onlyCompleteNumericTriplesAreShownAndBadRepliesKeepTheOldRates() throws Exception {
        AppHarness app = start(ID);
        // The replies cover three cases. The first has two valid entries, which appear in reply
        // order although Ann's rate is higher. In the second, a non-numeric rate drops that entry
        // and, as the expected text shows, every entry after it. The third lacks the terminator.
        try (Replier server = new Replier("r|2|Bob|35|1|Ann|40" + END,
                "r|1|Cy|9|2|Dee|many|3|Eve|7" + END, "r|1|Zed|99|")) {
            download(app); // the one started with the app
            assertEquals("Level 1\n2. Bob  35\n1. Ann  40", menu(app));
            restart(app);
            assertEquals("Level 1\n1. Cy  9", menu(app));
            restart(app); // no terminator
            assertEquals("Level 1\n1. Cy  9", menu(app));
        }
        restart(app); // refused
        assertEquals("Level 1\n1. Cy  9", menu(app));
        noErrors();
    }

    @Test
    public void aNewerDownloadDropsTheOlderOneWhichClosesItsSocket() throws Exception {
        AppHarness app = start(ID);
        RateDownloader rates = app.activity.rateDownloader;
        // Two replies: the first goes to whichever connection sends a line first, and null sends
        // nothing to the second.
        try (Replier server = new Replier("r|1|Old|1" + END, null)) {
            // A newer download while the older one has not connected yet (here: not started).
            Thread older = rates.downloadThread;
            rates.startDownload();
            // Ticks until the pool starts the older thread, then waits for it.
            run(app, older);
            download(app); // the newer one gets no reply
            assertEquals("Level 1", menu(app));
            // The older one connected, saw it was cancelled, and hung up without a request.
            assertEquals("null", server.requests.get(0));
            assertTrue(server.requests.get(1).startsWith("game_rate|" + ID + "|Player|"));
            // The request ends with the package name, then 0, then the terminator.
            assertTrue(server.requests.get(1).endsWith("|" + app.activity.getPackageName() + "|0" + END));
        }
        noErrors();
    }

    private static AppHarness device(String id, int stars) throws Exception {
        // Stars for level 0, which feed the total the device sends.
        Prefs.putInt("level_0", RuntimeEnvironment.getApplication(), stars);
        AppHarness app = start(id);
        download(app);
        // The rates button: in portrait, button height is 0.1, so index 2 sits at y = 0.45 + 2 *
        // 0.1 * 1.2 = 0.69.
        app.tap(0.5f, 0.69f);
        return app.frameUntil("MenuState");
    }

    /** Ticks until ThreadPool.poll has started the download (others may be queued first), then waits for it. */
    private static void download(AppHarness app) throws InterruptedException {
        run(app, app.activity.rateDownloader.downloadThread);
    }

    /**
     * Up to ten ticks while the pool has not yet started the thread, then a wait of up to ten
     * seconds.
     */
    private static void run(AppHarness app, Thread thread) throws InterruptedException {
        for (int i = 0; i < 10 && thread.getState() == Thread.State.NEW; i++) app.ticks(1);
        thread.join(10000);
    }

    /** ThreadPool's queue is static: threads left queued by earlier tests are dropped. */
    private static AppHarness start(String deviceId) throws InterruptedException {
        new ThreadPool().interruptAll();
        Prefs.putString("device_id", RuntimeEnvironment.getApplication(), deviceId);
        // A portrait surface, which the tapped button positions assume.
        return new AppHarness(720, 1280).frameUntil("PlayState");
    }

    private static void restart(AppHarness app) throws InterruptedException {
        app.activity.rateDownloader.startDownload();
        download(app);
    }

    private static String menu(AppHarness app) throws Exception {
        Method text = MenuState.class.getDeclaredMethod("text");
        text.setAccessible(true);
        // Reads the text the menu would show, without drawing it.
        return (String) text.invoke(app.renderer.hudRenderer.menuState);
    }

    private static void noErrors() {
        // Fails on any log entry tagged ERROR and reports its message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertNotEquals(item.msg, "ERROR", item.tag);
    }

    /**
     * Answers the n-th request line (or hang-up) from this test's device with the n-th reply (null:
     * none) and records it; requests from other devices (runs elsewhere on this machine) are ignored.
     */
    private static class Replier implements AutoCloseable {
        final ServerSocket socket = new ServerSocket();
        final List<String> requests = new CopyOnWriteArrayList<>();

        Replier(String... replies) throws IOException {
            // Lets the port bind again soon after an earlier test closed it.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", 36487));
            new Thread(() -> {
                // n advances only for recorded connections, so skipped requests don't use up a
                // reply.
                for (int n = 0; n < replies.length; ) {
                    try (Socket client = socket.accept()) {
                        // A client that connects but sends nothing is recorded as "timeout" after
                        // three seconds.
                        client.setSoTimeout(3000);
                        String line;
                        try {
                            line = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
                        } catch (SocketTimeoutException e) {
                            line = "timeout";
                        }
                        // A request from another device is skipped without being recorded.
                        if (line != null && line.startsWith("game_rate|") && !line.contains(ID)) continue;
                        requests.add(String.valueOf(line));
                        // A reply is written only if a line arrived and the scripted reply isn't
                        // null.
                        if (line != null && replies[n] != null) client.getOutputStream().write((replies[n] + "\n").getBytes("UTF-8"));
                        n++;
                    } catch (IOException e) {
                        // Closing the socket makes accept throw, which ends this thread.
                        return;
                    }
                }
            }).start();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
