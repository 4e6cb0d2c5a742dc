/*
 * Runs work on a shared pool of threads and splits large lists into chunks that run in parallel. A
 * static initializer builds two pools once, when the class loads: a general pool sized from the
 * processor count, and a fixed scheduled pool of four threads. executeBatch sends a small list to
 * one pooled task and waits for at most two minutes. A larger list goes to executeBatchInternal,
 * which cuts it into chunks and submits one task per chunk. It then waits on a latch for at most
 * five minutes and joins the chunk results in list order.
 */
package com.sap.businessone.sld.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state, so every caller shares the same two pools.
 */
public class ExecutionManager {
  private static final Logger        logger                = LoggerFactory.getLogger(ExecutionManager.class);

  private static final int           DEF_SINGL_MAX_TIMEOUT = 2;

  private static final int           DEF_BATCH_MAX_TIMEOUT = 5;

  private static final TimeUnit      DEF_TIMEOUT_TIMEUNIT  = TimeUnit.MINUTES;

  private static ScheduledExecutorService       scheduledThreadPool;

  private static ThreadPoolExecutor  executorThreadPool;

  private static int                 maxThreadNum          = -1;

  static {
    doInit();
  }

  /**
   * With 8 processors the core size is 8 * 5 = 40 and maxThreadNum is 400. maxThreadNum also caps
   * how many sub tasks executeBatchInternal creates.
   */
  public static void doInit() {
    int currentProcessors = Runtime.getRuntime().availableProcessors();
    int threadPoolSize = currentProcessors * 1 * 5;
    maxThreadNum = threadPoolSize * 10;
    int scheduledPoolSize = 4;
    if (logger.isInfoEnabled()) {
      logger.info(String.format("ThreadPoolExecutor[CorePoolSize: %s,maxPoolSize: %s], ScheduledThreadPool[CorePoolSize: %s]", threadPoolSize, maxThreadNum, scheduledPoolSize));
    }
    scheduledThreadPool = Executors.newScheduledThreadPool(scheduledPoolSize);
    executorThreadPool = new ThreadPoolExecutor(threadPoolSize, maxThreadNum, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }

  public static void shutdown() {
    if (scheduledThreadPool != null) {
      scheduledThreadPool.shutdown();
    }
    if (executorThreadPool != null) {
      executorThreadPool.shutdown();
    }
  }

  public static ExecutorService getInstance() {
    return executorThreadPool;
  }

  public static ScheduledExecutorService getScheduledInstance() {
    return scheduledThreadPool;
  }

  public static Future<?> submit(Runnable task) {
    return executorThreadPool.submit(task);
  }

  /**
   * Returns an empty list for null or empty input. It also returns an empty list when a single
   * task times out or fails, so callers cannot tell that case from an empty result. batchSize is
   * used as a divisor, so it must be positive.
   */
  public static <R, T> List<R> executeBatch(List<T> targetList, final int batchSize, final Function<List<T>, List<R>> function) {
    if (targetList == null || targetList.isEmpty()) {
      return Collections.emptyList();
    } else if (targetList.size() <= batchSize) {
      Future<List<R>> result = getInstance().submit(() -> function.apply(targetList));
      long startStamp = System.currentTimeMillis();
      try {
        // Only the wait is bounded here; the task keeps running on its pool thread after a
        // timeout.
        return result.get(DEF_SINGL_MAX_TIMEOUT, DEF_TIMEOUT_TIMEUNIT);
      } catch (TimeoutException e) {
        logger.error("Execution timeout( " + DEF_SINGL_MAX_TIMEOUT + "minutes) had been reached", e);
      } catch (InterruptedException | ExecutionException e) {
        logger.error("Error on task execution", e);
      } finally {
        if(logger.isDebugEnabled()){
          logger.debug(String.format("%s milliseconds spent for single task", System.currentTimeMillis() - startStamp));
        }
      }
      return Collections.emptyList();
    } else {
      return executeBatchInternal(targetList, batchSize, function);
    }

  }

  /**
   * With 25 items and batchSize 10 there are 2 full chunks and a remainder of 5, which makes 3
   * tasks and a latch of 3.
   */
  private static <R, T> List<R> executeBatchInternal(List<T> targetList, final int batchSize, final Function<List<T>, List<R>> function) {
    int internalBatchSize = batchSize;
    int count = targetList.size() / internalBatchSize;
    int remainder = targetList.size() % internalBatchSize;
    int maxThreads = count + 1;
    // With maxThreadNum 400, 10,000 items and batchSize 10 give 1001 tasks, which is over 400. The
    // batch size becomes max(1, 10000 / 500) = 20, which gives 500 tasks.
    if (maxThreads > maxThreadNum) {
      // enlarge the batch so that the number of sub tasks stays near the thread limit
      internalBatchSize = Math.max(1, targetList.size() / (maxThreadNum + maxThreadNum / 4));
      logger.info(String.format("Batch size switch to %s due to default max thread number [%s] reached", internalBatchSize, maxThreadNum));
    }
    count = targetList.size() / internalBatchSize;
    remainder = targetList.size() % internalBatchSize;
    if(logger.isDebugEnabled()){
      logger.debug(String.format("final count: %s, remainder: %s", count, remainder));  
    }
    // The latch count must equal the number of submitted tasks, or await would never reach zero
    // before the timeout.
    maxThreads = remainder > 0 ? count + 1 : count;

    CountDownLatch cdLatch = new CountDownLatch(maxThreads);
    if(logger.isDebugEnabled()){
      logger.debug("CountDownLatch with value " + maxThreads + " is created");
    }
    

    ConcurrentLinkedQueue<Future<List<R>>> resultContainer = new ConcurrentLinkedQueue<>();

    if(logger.isDebugEnabled()){
      logger.debug(count + " sub tasks will be submitted");
    }

    for (int i = 0; i < count; i++) {
      List<T> itemList = new ArrayList<>(internalBatchSize);
      for (int j = 0; j < internalBatchSize; j++) {
        itemList.add(targetList.get(i * internalBatchSize + j));
      }
      Future<List<R>> result = getInstance().submit(() -> {
        try {
          return function.apply(itemList);
        } finally {
          // Counting down in finally releases the latch even when function throws.
          if (cdLatch != null) {
            logger.debug("countDown is performed");
            cdLatch.countDown();
          }
        }
      });
      resultContainer.add(result);
    }

    // The last chunk takes the items left after count full chunks, starting at index count *
    // internalBatchSize.
    if (remainder > 0) {
      List<T> itemList = new ArrayList<>(internalBatchSize);
      for (int i = 0; i < remainder; i++) {
        itemList.add(targetList.get(count * internalBatchSize + i));
      }
      if(logger.isDebugEnabled())
        logger.debug("Sub task for all remainders will be submitted");
      Future<List<R>> result = getInstance().submit(() -> {
        try {
          return function.apply(itemList);
        } finally {
          if (cdLatch != null) {
            logger.debug("countDown is performed");
            cdLatch.countDown();
          }
        }
      });
      resultContainer.add(result);
    }
    if (cdLatch != null) {
      try {
        // On timeout the method still goes on to collect results, and the untimed future.get calls
        // below then wait for any task still running.
        boolean allThreadFinished = cdLatch.await(DEF_BATCH_MAX_TIMEOUT, DEF_TIMEOUT_TIMEUNIT);
        if (!allThreadFinished) {
          logger.warn(String.format("The waiting time (%s %s) elapsed before the count reached zero", DEF_BATCH_MAX_TIMEOUT, getTimeUnit(DEF_TIMEOUT_TIMEUNIT)));
        }
      } catch (Exception e) {
        logger.error("Error on performing given task", e);
        // An interrupt during the wait returns null rather than a list.
        return null;
      }
    }
    List<R> finalResult = new LinkedList<>();
    // The queue keeps submission order, so results come out in chunk order. A chunk whose task
    // threw is logged and left out.
    resultContainer.stream().forEach(future -> {
      try {
        finalResult.addAll(future.get());
      } catch (ExecutionException | InterruptedException e) {
        logger.error("Error on combining sub result list into single one", e);
      }
    });
    return finalResult;
  }

  /**
   * Gives the unit word for the timeout warning; any unit not listed comes out as "unknown".
   */
  private static String getTimeUnit(TimeUnit timeUnit) {
    if (TimeUnit.SECONDS == timeUnit) {
      return "seconds";
    }
    if (TimeUnit.MINUTES == timeUnit) {
      return "minutes";
    }
    if (TimeUnit.MILLISECONDS == timeUnit) {
      return "milliseconds";
    }
    if (TimeUnit.HOURS == timeUnit) {
      return "hours";
    }
    return "unknown";
  }

}
