/*
 * Buffers analytics hits in three thread-safe queues and forwards them to a Google Analytics
 * tracker. Callers on any thread add screens, events and exception reports through the log
 * methods, which also write each one to the Android log. Each sendPending call sends at most one
 * item from each queue. The tracker is built lazily on the first sendPending call after
 * MainActivity.trackingId becomes non-null, so hits queued before that wait in the queues until
 * then.
 */
package com.selrarel.cinderellarun;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AnalyticsReporter {


    /**
     * Each element is a two-item array: category first, then action.
     */
    private final ConcurrentLinkedQueue<String[]> eventQueue = new ConcurrentLinkedQueue<String[]>();
    private final ConcurrentLinkedQueue<String> screenQueue = new ConcurrentLinkedQueue<String>();
    private final ConcurrentLinkedQueue<String[]> exceptionQueue = new ConcurrentLinkedQueue<String[]>();
    private Tracker tracker;


    /**
     * A backlog drains over several calls, one item per queue per call, with the exception report
     * sent first, then the event, then the screen view. Any failure is printed and swallowed so
     * the caller is never interrupted.
     */
    void sendPending() {
        try {
            if (tracker == null && MainActivity.trackingId != null)
                tracker = GoogleAnalytics.getInstance(MyApplication.getAppContext()).newTracker(MainActivity.trackingId);
            // With no tracking id nothing is polled, so queued items stay for a later call.
            if (tracker == null) return;
            String[] item = exceptionQueue.poll();
            if (item != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(item[0])
                        .setAction(item[1])
                        .build());
            }
            item = eventQueue.poll();
            if (item != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(item[0])
                        .setAction(item[1])
                        .build());
            }
            String screen = screenQueue.poll();
            if (screen != null) {
                // The screen name is set on the tracker before the hit is built so that the screen
                // view carries it.
                tracker.setScreenName(screen);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void logScreen(String s) {
        screenQueue.add(s);
        Log.d("SCREEN", s);
    }

    public void logEvent(String category, String event) {
        eventQueue.add(new String[]{category, event});
        Log.d(category, event);

    }

    public void logException(Throwable throwable) {
        logExceptionInThread(throwable, Thread.currentThread().getName());
    }

    /**
     * Builds a report from the thread name and the app version name, then appends the stack trace
     * from its first "Caused by" onward, or the whole trace if there is none, so a wrapped
     * exception reports only its cause section. A null throwable still queues a report holding
     * only the header lines. The report is queued as an ERROR event and leaves on a later
     * sendPending call.
     */
    public void logExceptionInThread(Throwable throwable, String threadName) {
        String category = "ERROR";
        String message = "Exception|Error in thread: " + threadName + "\n";
        try {
            // If the package lookup fails, the report just lacks the version line.
            String version = "Version:  " + MyApplication.getAppContext().getPackageManager().getPackageInfo(MyApplication.getAppContext().getPackageName(), 0).versionName;
            message += "appVersion:" + version + "\n";

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (throwable != null) {
            throwable.printStackTrace();
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));

            int caused = stringWriter.toString().indexOf("Caused by");
            if (caused < 0) caused = 0;
            message += stringWriter.toString().substring(caused);

        }
        Log.e(category, message);
        exceptionQueue.add(new String[]{category, message});
    }

}
