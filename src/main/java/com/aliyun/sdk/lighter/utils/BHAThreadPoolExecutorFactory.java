/*
 * Runs container tasks on one shared pool of up to four named worker threads, fed from an
 * unbounded priority queue.
 */
package com.aliyun.sdk.lighter.utils;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The container's worker pool.
 */
public class BHAThreadPoolExecutorFactory {
    private static final AtomicInteger sCount = new AtomicInteger();
    private static final BHAPriorityExecutor sExecutor = new BHAPriorityExecutor(4, 4, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Numbers keep rising for the life of the process, even after idle threads exit and
            // new ones replace them.
            return new Thread(r, "bha-worker-" + sCount.incrementAndGet());
        }
    });

    static {
        // Lets even the core threads exit after 30 idle seconds.
        sExecutor.allowCoreThreadTimeOut(true);
    }

    public static void submitScheduledTask(Runnable task) {
        sExecutor.submit(task);
    }
}
