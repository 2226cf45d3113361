/*
 * Queues threads for deferred start and starts a queued one only while fewer than four are
 * running. startTrackedThread wraps a Runnable so its failures reach the crash reporter, then
 * appends the thread to a static queue shared by every instance. Each poll on an instance forgets
 * that instance's finished threads and starts at most one queued thread. interruptAll empties the
 * queue and interrupts the running threads. The static queue object also serves as the lock for
 * both lists.
 */
package com.selrarel.cinderellarun;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.RejectedExecutionException;

public class ThreadPool {

    private static final LinkedList<Thread> queuedThreads = new LinkedList<Thread>();
    private ArrayList<Thread> runningThreads = new ArrayList<Thread>();

    /**
     * The returned thread is not started here; it begins when some pool's poll takes it from the
     * queue.
     */
    public static Thread startTrackedThread(final Runnable r) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable throwable) {
                    MyApplication.getMainActivity().getCrashReporter().logException(throwable);
                }
            }
        });
        synchronized (queuedThreads) {
            queuedThreads.add(thread);
        }
        return thread;
    }

    private void pruneDeadThreads() {
        synchronized (queuedThreads) {
            // Walks backwards so that removals don't shift indices still to be visited.
            for (int i = runningThreads.size() - 1; i >= 0; i--) {
                if (!runningThreads.get(i).isAlive()) {
                    runningThreads.remove(i);
                }
            }
        }
    }

    private void startQueuedThread() {
        if (!queuedThreads.isEmpty()) {
            if (runningThreads.size() < 4) {
                Log.d("TMP", "_Interface. !allRunnables.isEmpty()");
                Thread thread;
                try {
                    synchronized (queuedThreads) {
                        thread = queuedThreads.getFirst();
                    }
                } catch (NoSuchElementException e) {
                    thread = null;
                    e.printStackTrace();
                }
                if (thread != null) {
                    try {
                        synchronized (queuedThreads) {
                            runningThreads.add(thread);
                            thread.start();
                            queuedThreads.removeFirst();
                        }
                    } catch (RejectedExecutionException rejected) {
                        rejected.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queued threads are dropped without ever starting. Running ones are only interrupted and stay
     * in the list until poll prunes them after they end.
     */
    void interruptAll() {
        synchronized (queuedThreads) {
            try {
                queuedThreads.clear();
                for (int i = runningThreads.size() - 1; i >= 0; i--) {
                    runningThreads.get(i).interrupt();
                }
            } catch (Throwable throwable) {
                MyApplication.getMainActivity().getCrashReporter().logException(throwable);
            }
            queuedThreads.clear();
        }
    }

    /**
     * Pruning comes first so finished threads free their slots before the four-thread check. Four
     * running threads with one finished let one queued thread start on this call.
     */
    void poll() {
        pruneDeadThreads();
        startQueuedThread();
    }
}
