/*
 * Submits deploy tasks, runnables or callables for asynchronous execution, returning futures, and
 * releases the workers through dispose.
 */
package com.sap.businessone.model.renew.context;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ConcurrentProcessor {
    int DEFAULT_TIMEOUT = 1;

    Future<?> submit(DeployTask task);

    Future<?> submit(Runnable runnable);

    <T> Future<T> submit(Callable<T> callable);

    void dispose();
}
