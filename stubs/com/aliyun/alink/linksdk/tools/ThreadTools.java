// Replacement for the link SDK tools' task runner: runs tasks on a background executor.
package com.aliyun.alink.linksdk.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadTools {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadTools");
        t.setDaemon(true);
        return t;
    });

    /** The flag (which of the SDK's pools to use) makes no difference here. */
    public static void submitTask(Runnable task, boolean flag) {
        EXECUTOR.execute(task);
    }
}
