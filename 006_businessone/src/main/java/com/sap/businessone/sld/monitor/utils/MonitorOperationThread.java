/*
 * Runs a single monitor command as a Callable and returns its status, optionally counting down a
 * shared latch when done. Unlike the batch version, exceptions are not caught here and propagate
 * to the caller of call.
 */
package com.sap.businessone.sld.monitor.utils;

import com.sap.businessone.sld.monitor.MonitoringStatusParam;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * 监控命令异步执行线程
 *
 */
public class MonitorOperationThread implements Callable<MonitoringStatusParam> {

    /** 监控命令对象 */
    private MonitorCommand monitorCmd;
    
    /** counter to auto count checking result*/
    private CountDownLatch counter;
    
    /**
     * 构造函数
     * @param counter 同步对象
     * @param monitorCmd 监控命令
     */
    public MonitorOperationThread(CountDownLatch counter,MonitorCommand monitorCmd) {
        this.counter = counter;
        this.monitorCmd = monitorCmd;
    }
    
    /**
     * 构造函数
     * @param monitorCmd 监控命令
     */
    public MonitorOperationThread(MonitorCommand monitorCmd) {
       // This constructor leaves the latch null, so call performs no countdown.
       this.monitorCmd = monitorCmd;
    }
    /**
     * 执行并返回结果
     */
    @Override
    public MonitoringStatusParam call() throws Exception {
        try {
            return monitorCmd.getMonitorOperator().updateMonitoringStatus(
                    monitorCmd.getMonitoredObj(),monitorCmd.getCacheMode());
        } finally {
            // Placed in finally so the latch is released even when updateMonitoringStatus throws;
            // each call counts down once.
            if (counter != null) {
                counter.countDown();
            }
        }
       
    }

   
}
