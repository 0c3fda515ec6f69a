package com.torneren.V3.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background threads for the device downloads (UNDLRunnable) and other device file jobs. At most
 * three tasks run at once; further ones wait in order. The threads do not keep the process alive.
 */
public class DownloadQueue {

    /**
     * Three threads, all named "DownloadQueue". Extra tasks wait in an unbounded queue in
     * submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DownloadQueue");
            // Daemon threads do not block exit; unfinished tasks are dropped.
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadQueue() {
    }

    public static void execute(Runnable task) {
        // A task that throws ends only itself; the pool keeps three threads.
        EXECUTOR.execute(task);
    }
}
