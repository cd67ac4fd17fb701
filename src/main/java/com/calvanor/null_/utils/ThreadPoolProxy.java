package com.calvanor.null_.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's worker threads: network, advertising id and app list lookups.
 */
public final class ThreadPoolProxy {
    private static final ThreadPoolProxy instance = new ThreadPoolProxy();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolProxy getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
