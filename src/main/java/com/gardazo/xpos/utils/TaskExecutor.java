/*
 * Lazily builds one static ThreadPoolExecutor and forwards task submission, shutdown and
 * termination calls to it. It keeps 16 core threads, grows toward 46 only after the 128-slot queue
 * fills, and ends extra idle threads after 60 seconds; when all are full, the oldest queued task
 * is dropped for the new one.
 */
package com.gardazo.xpos.utils;

import com.gardazo.xpos.Tip;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static final int DEFAULT_POOL_SIZE = 15;
    private static final int KEEP_ALIVE_SECONDS = 60; // 60 seconds

    private final BlockingQueue<Runnable> workQueue= new LinkedBlockingQueue<Runnable>(128);


    private static final int MAX_POOL_SIZE = 46;


    private static ThreadPoolExecutor executor;
    private static TaskExecutor instance;

    private  TaskExecutor() {
        if (executor == null) {
            Tip.i("pool is = " + DEFAULT_POOL_SIZE);
            executor = new ThreadPoolExecutor(
                    DEFAULT_POOL_SIZE+1,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE_SECONDS,
                    java.util.concurrent.TimeUnit.SECONDS,
                    workQueue,
                    Executors.defaultThreadFactory(),
                    new ThreadPoolExecutor.DiscardOldestPolicy()
            );
        }
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }

    public void shutdown() {
        // Permanent for the shared pool: getInstance still returns it, and later tasks are
        // silently discarded.
        executor.shutdown();
    }



    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * 等待线程池中的任务执行完毕，最多等待指定的时间。
     */
    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Whether the wait finished or timed out is not returned; the pool terminates only after
        // shutdown.
        executor.awaitTermination(timeout, unit);
    }
}
