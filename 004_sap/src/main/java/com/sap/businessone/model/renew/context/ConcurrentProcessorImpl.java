/*
 * Runs submitted work on a fixed-size thread pool with an unbounded queue and hands back the
 * executor's futures. dispose winds the pool down and drops the executor reference.
 */
package com.sap.businessone.model.renew.context;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConcurrentProcessorImpl implements ConcurrentProcessor {
    private ExecutorService executeService;
    /**
     * Used as both core and maximum pool size by the no-argument constructor, so with five threads
     * busy a sixth task waits in the unbounded queue.
     */
    private static int DEFAULT_QUEUE_THREAD_COUNT = 5;
    private static final Log logger = LogFactory.getLogger(ConcurrentProcessorImpl.class);

    public ConcurrentProcessorImpl() {
        LinkedBlockingQueue workerQueue = new LinkedBlockingQueue();
        this.executeService = new ThreadPoolExecutor(DEFAULT_QUEUE_THREAD_COUNT, DEFAULT_QUEUE_THREAD_COUNT, 0L, TimeUnit.MILLISECONDS, workerQueue);
    }

    /**
     * threadCount must be at least 1, because ThreadPoolExecutor rejects a zero or negative size
     * with IllegalArgumentException.
     */
    public ConcurrentProcessorImpl(int threadCount) {
        LinkedBlockingQueue workerQueue = new LinkedBlockingQueue();
        this.executeService = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, workerQueue);
    }

    @Override
    public Future<?> submit(DeployTask task) {
        return this.executeService.submit(task);
    }

    /**
     * Waits up to one second for termination. If the pool is still alive, shutdownNow interrupts
     * workers and discards queued tasks, and a second one-second wait only logs on failure. The
     * reference is nulled in every case, so a later submit throws NullPointerException.
     */
    @Override
    public synchronized void dispose() {
        try {
            if (!this.executeService.awaitTermination(1L, TimeUnit.SECONDS)) {
                this.executeService.shutdownNow();
                if (!this.executeService.awaitTermination(1L, TimeUnit.SECONDS)) {
                    logger.info("ConcurrentProcessorImpl didn't terminate ....");
                }
            }
        } catch (InterruptedException ex) {
            this.executeService.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        } finally {
            this.executeService = null;
        }

    }

    @Override
    public Future<?> submit(Runnable runnable) {
        return this.executeService.submit(runnable);
    }

    @Override
    public <T> Future<T> submit(Callable<T> callable) {
        return this.executeService.submit(callable);
    }
}
