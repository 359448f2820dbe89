package com.fenrilix.clouddrive.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Process-wide fixed pool, created lazily on the first post.
 */
public class FenriLixThreadPool {


    private ThreadPoolExecutor mThreadPoolExec;
    private static FenriLixThreadPool mInstance;

    /**
     * Synchronized so that two first callers cannot create two pools.
     */
    public static synchronized void post(Runnable runnable) {
        if (mInstance == null) {
            mInstance = new FenriLixThreadPool();
        }

        mInstance.mThreadPoolExec.execute(runnable);
    }

    /**
     * Create a thread pool with twice the cpu count.
     */
    private FenriLixThreadPool() {
        mThreadPoolExec = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }

    public static void finish() {
        // Not synchronized and fails if post was never called; after shutdown, later posts are
        // rejected because the instance is kept.
        mInstance.mThreadPoolExec.shutdown();
    }
}
