/*
 * Runs the game loop on a dedicated thread, calling MainActivity.onFrame about every 30 ms. The
 * loop stops when the thread is interrupted or when the activity's timerThread field points to
 * another thread. Errors thrown by a frame are logged to the crash reporter and the loop
 * continues.
 */
package com.selrarel.cinderellarun;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class GameTimerThread extends Thread {

    private final String threadName = "gameControl/MyTimerThread";

    public GameTimerThread() {
        this.setName(threadName);
        setPriority(MAX_PRIORITY - 1);
    }

    @Override
    public void run() {
        Log.d("MyTimer", "started");

        while (!isInterrupted()) {
            try {
                long t = System.currentTimeMillis();
                int delay;
                // Checked on every pass so that assigning a new timer thread retires this one
                // without interrupting it.
                if (MyApplication.getMainActivity().timerThread != this) return;
                try {
                    MyApplication.getMainActivity().onFrame();
                } catch (Exception | Error e) {
                    MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(e, this.threadName);
                }
                // The sleep fills out a 30 ms frame: a 12 ms frame sleeps 18 ms, while a frame
                // over 30 ms gives a zero or negative delay and no wait.
                delay = (int) (30 - (System.currentTimeMillis() - t));
                // Caps the wait if the clock steps backwards during a frame.
                if (delay > 30) delay = 30;
                TimeUnit.MILLISECONDS.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            } catch (Throwable throwable) {
                MyApplication.getMainActivity().getCrashReporter().logException(throwable);
            }
        }

        super.run();
        Log.d("MyTimer", "end");
    }
}
