/*
 * Gives AsyncTask subclasses and plain Runnables a shared, bounded thread pool in place of the
 * default executor. The pool keeps CPU_COUNT + 1 core threads and grows to 2 * CPU_COUNT + 1.
 * Extra threads idle out after one second, and up to 128 jobs can wait.
 */
package com.torvizo.wkcast;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class WkAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final int MESSAGE_ID = 0x1;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named WkAsyncTask #1, #2 and so on from one counter shared by the whole
            // pool.
            return new Thread(runnable, "WkAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);

    /**
     * With 4 CPUs this gives 5 core and 9 maximum threads. Once every thread is busy and 128 jobs
     * wait, DiscardPolicy drops new submissions without an exception, so executeOnPool and
     * runOnPool callers get no signal.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY,
            new ThreadPoolExecutor.DiscardPolicy());

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public final void executeOnPool(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    public static void runOnPool(Runnable runnable) {
        THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
