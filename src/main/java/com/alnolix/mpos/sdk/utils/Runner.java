package com.alnolix.mpos.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's asynchronous calls one after another on a single background thread, which does
 * not keep the process alive on its own.
 */
public final class Runner {

    private static Runner instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "mPOS Runner");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Runner() {
    }

    public static synchronized Runner getInstance() {
        if (instance == null) {
            instance = new Runner();
        }
        return instance;
    }

    /**
     * @param task work to run after the tasks queued before it
     */
    public void run(Runnable task) {
        executor.execute(task);
    }
}
