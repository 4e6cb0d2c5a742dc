/*
 * Temporarily switches every logger to DEBUG for a given number of minutes, then restores the
 * configured logging by reloading the logback configuration on a single scheduler thread. The
 * scheduledFuture field is the shared state: non-null means a restore is pending. Starting again
 * while one is pending only restarts the timer, and stopping cancels the pending restore and
 * reloads the configuration at once.
 */
package com.sap.businessone.sld.utils;

import ch.qos.logback.classic.Level;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerTimer {

    private final Logger logger = LoggerFactory.getLogger(LoggerTimer.class);
    /**
     * Set by StartDebugLogging and cleared by ClearScheduledFuture, both from caller threads and
     * from the restore task on the scheduler thread; IsDebugStarted reports whether it is set.
     */
    ScheduledFuture<?> scheduledFuture=null;
    /**
     * One thread, so restore tasks never run concurrently with each other.
     */
    private ScheduledExecutorService scheduledThreadPool
            = Executors.newScheduledThreadPool(1);

    public void ClearScheduledFuture(){
        logger.debug("LoggerTimer::ClearScheduledFuture::::");
        if (scheduledFuture==null) return;
        if ((!scheduledFuture.isCancelled()) && (!scheduledFuture.isCancelled())) {
            // Passing true interrupts the restore task if it is already running.
            scheduledFuture.cancel(true);
        }
        scheduledFuture=null;
    }

    public void StartDebugLogging(int Minutes){
        logger.debug("LoggerTimer::StartDebugLogging::Minutes:"+Integer.toString((Minutes))+"::");
        // Levels are raised only when no period is pending; otherwise they are already DEBUG and
        // only the timer restarts, e.g. StartDebugLogging(10) then StartDebugLogging(5) three
        // minutes later restores five minutes after the second call.
        if (scheduledFuture==null) {
            LoggerUtils.setSeverityTo(Level.DEBUG);
            logger.debug("Verbose logging is ON now");
        } else {
            ClearScheduledFuture();
            logger.debug("Verbose logging is reset to ON");
        }

        // Restores the configured logging once the debug period is over
        Runnable command = new Runnable()  {
            @Override
            public void run() {
                logger.debug("LoggerTimer::run::Logger - Debug mode finished");
                try{
                    LoggerUtils.reloadConfiguration();
                }catch (Exception e){
                    logger.error("LoggerTimer::run::Reload logger configuration failed");
                }finally {
                    logger.info("LoggerTimer::run::Logger configuration reloaded");
                }
                ClearScheduledFuture();
            }
        };
        // A delay of zero or less makes the executor run the restore immediately.
        scheduledFuture = scheduledThreadPool.schedule(command, Minutes, TimeUnit.MINUTES);
    }

    public boolean IsDebugStarted(){
        return scheduledFuture!=null;
    }

    public void StopDebugLogging(){
        logger.debug("LoggerTimer::StopDebugLogging::::");
        // Without a pending period nothing is reloaded, so configuration set by other means is
        // left alone.
        if (scheduledFuture==null) return;
        ClearScheduledFuture();
        logger.debug("Verbose logging is OFF now");
        try{
            LoggerUtils.reloadConfiguration();
        }catch (Exception e){
            logger.error("LoggerTimer::run::Reload logger configuration failed");
        }
        logger.debug("Debug logging is OFF now");
    }
}
