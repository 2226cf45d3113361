/*
 * Robolectric tests of AnalyticsReporter, read back as per-tracking-id hit lists of
 * measurement-protocol maps. One test drives the app into a level and checks the screens, events
 * and worker-thread exception it reports. The others feed a reporter directly and check how
 * sendPending drains its queues and how exception messages are built.
 */
package com.selrarel.cinderellarun;

import static org.junit.Assert.*;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    private final String appId = MainActivity.trackingId;

    @After
    public void restoreTrackingId() {
        MainActivity.trackingId = appId;
    }

    static List<Map<String, String>> hits(String trackingId) {
        return GoogleAnalytics.getInstance(MyApplication.getAppContext()).newTracker(trackingId).hits();
    }

    /** The values of one field over the hits of one type ("event" or "screenview"). */
    static List<String> values(List<Map<String, String>> hits, String type, String field) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> hit : hits) if (type.equals(hit.get("&t"))) values.add(hit.get(field));
        return values;
    }

    @Test
    public void screensEventsAndExceptionsReachTheTracker() throws InterruptedException {
        AppHarness app = new AppHarness(720, 1280);
        // The app's tracker may already hold hits, so only those added after this count are
        // checked.
        int before = hits(MainActivity.trackingId).size();
        app.frameUntil("PlayState").enterLevel();
        // Logged from another thread, which is joined before the checks; the message must name
        // that thread.
        Thread worker = new Thread(() -> app.activity.getCrashReporter().logException(new IllegalStateException("worker broke")));
        worker.start();
        worker.join();
        app.ticks(30);
        List<Map<String, String>> hits = hits(MainActivity.trackingId);
        hits = hits.subList(before, hits.size());
        // Exactly these screens, in order: loading ends at PlayState, and enterLevel passes the
        // pause screen into level 0.
        assertEquals(hits.toString(), List.of("PlayState", "Pause", "Play level0"), values(hits, "screenview", "&cd"));
        assertTrue(hits.toString(), values(hits, "event", "&ec").contains("Model3D"));
        String error = values(hits, "event", "&ea").stream().filter(s -> s.contains("worker broke")).findFirst().orElse("");
        assertTrue(hits.toString(), error.startsWith("Exception|Error in thread: " + worker.getName()));
    }

    @Test
    public void eachSendPassesOnTheOldestItemOfEachKind() {
        MainActivity.trackingId = "UA-fifo";
        AnalyticsReporter reporter = new AnalyticsReporter();
        reporter.logScreen("A");
        reporter.logScreen("B");
        for (String e : new String[]{"1", "2", "3"}) reporter.logEvent("c", e);
        reporter.logException(new RuntimeException("x"));
        // Each send passes on at most one screen, one event and one exception. So the sends give
        // ERROR, A and 1 (3 hits), then B and 2 (5), then 3 (6), then nothing (6).
        int[] sizes = {3, 5, 6, 6};
        for (int size : sizes) {
            reporter.sendPending();
            assertEquals(size, hits("UA-fifo").size());
        }
        List<Map<String, String>> hits = hits("UA-fifo");
        assertEquals("ERROR", hits.get(0).get("&ec"));
        assertEquals(List.of("A", "B"), values(hits, "screenview", "&cd"));
        // The exception is an event too and comes first, so the slice from index 1 leaves only the
        // three logged events.
        assertEquals(List.of("1", "2", "3"), values(hits.subList(1, 6), "event", "&ea"));
    }

    @Test
    public void exceptionMessagesKeepTheTraceFromTheFirstCause() {
        MainActivity.trackingId = "UA-trace";
        AnalyticsReporter reporter = new AnalyticsReporter();
        // A cause chain three deep: the message must drop the outer throwable's own line and keep
        // every cause below it.
        reporter.logException(new RuntimeException("outer", new IllegalStateException("mid", new ArithmeticException("root"))));
        reporter.sendPending();
        reporter.logException(new RuntimeException("alone"));
        reporter.sendPending();
        List<String> messages = values(hits("UA-trace"), "event", "&ea");
        String caused = messages.get(0), alone = messages.get(1);
        assertFalse(caused, caused.contains("outer"));
        assertTrue(caused, caused.contains("\nCaused by: java.lang.IllegalStateException: mid"));
        assertTrue(caused, caused.contains("Caused by: java.lang.ArithmeticException: root"));
        // With no cause, the throwable's own line and its stack trace are kept.
        assertTrue(alone, alone.contains("\njava.lang.RuntimeException: alone\n\tat "));
    }
}
