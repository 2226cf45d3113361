package com.selrarel.cinderellarun;

import promo.Promotion;

/**
 * The promotion shown on the exit screen. It loads on a tracked thread, so it is not ready until
 * ThreadPool.poll has started that thread and the load has finished.
 */
public class AdSettings {
    public final Promotion ads = new Promotion();

    public AdSettings() {
        ThreadPool.startTrackedThread(new Runnable() {
            @Override
            public void run() {
                ads.load();
            }
        });
    }
}
