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

    /**
     * Shuts the pool down, if one was created; a later post creates a new one.
     */
    public static synchronized void finish() {
        if (mInstance != null) {
            mInstance.mThreadPoolExec.shutdown();
            mInstance = null;
        }
    }
}
