/*
 * Runs a batch of monitor commands in order on one thread and collects each status result. It
 * counts down a shared CountDownLatch once when the batch ends, whether it finishes or throws, so
 * a caller awaiting the same latch learns that this batch is done.
 */
package com.sap.businessone.sld.monitor.utils;

import com.sap.businessone.sld.monitor.MonitoringStatusParam;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多个监控命令的执行线程
 *
 */
public class MonitorMultOperationThread implements Callable<List<MonitoringStatusParam>>{
    
    /** 日志定义 */
    private final Logger logger = LoggerFactory.getLogger(MonitorMultOperationThread.class);
    
    /** 监控命令队列 */
    private List<MonitorCommand> monitorCmdsList = new ArrayList<MonitorCommand>();
    
    /** counter to auto count checking result*/
    private CountDownLatch counter;
    
    /**
     * 构造函数
     * @param counter 同步对象
     * @param monitorCmdsList 要执行的命令列表  
     */
    public MonitorMultOperationThread(CountDownLatch counter,List<MonitorCommand> monitorCmdsList) {
        this.counter = counter;
        // The commands are copied into this object's own list, so later changes to the caller's
        // list do not alter the batch; a null list makes addAll throw.
        this.monitorCmdsList.addAll(monitorCmdsList);
    }


    /**
     * 执行并返回结果
     */
    @Override
    public List<MonitoringStatusParam> call() throws Exception {
        List<MonitoringStatusParam> results = new ArrayList<MonitoringStatusParam>();
        try {
            for (MonitorCommand cmd : monitorCmdsList) {
                // Null entries are skipped, so the result list can be shorter than the command
                // list.
                if (null == cmd) {
                    continue;
                }
                MonitoringStatusParam inst = cmd.getMonitorOperator().updateMonitoringStatus(cmd.getMonitoredObj(),
                        cmd.getCacheMode()); 
                results.add(inst);
            }
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Counting down in finally drops the latch by exactly one per batch even on failure; a
            // null latch is allowed and simply skipped.
            if (counter != null) {
                counter.countDown();
            }
        }

        return results;
    }

}
