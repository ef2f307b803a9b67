/*
 * Runs background tasks on one shared cached pool, which starts threads on demand and reuses idle
 * ones, with no cap on their number.
 */
package com.melrero.device.reader.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池：所有后台任务都经此运行。
 */
public class ThreadPoolUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void run(Runnable task) {
        POOL.execute(task);
    }
}
