/*
 * Bundles a monitor, the object it watches and a cache mode, so that a worker can later call
 * updateMonitoringStatus on the monitor with the other two; the fields are set once in the
 * constructor and only read afterwards.
 */
package com.sap.businessone.sld.monitor.utils;

import com.sap.businessone.sld.monitor.AbstractMonitor;
import com.sap.businessone.sld.monitor.Monitorable;
import com.sap.businessone.sld.monitor.MonitoringCacheMode;

/**
 * 监控命令类
 *
 */
public class MonitorCommand {
    
    /** 监控操作器 */
    private AbstractMonitor monitorOperator;
    
    /**被监控的对象 */
    private Monitorable monitoredObj;
    
    /** 缓存模式 */
    private MonitoringCacheMode cacheMode;
    
    /**
     * 统一通过构造函数传递参数
     * @param monitorOperator 监控操作器
     * @param monitoredObj 被监控对象
     * @param cacheMode 缓存模式
     */
    public MonitorCommand(AbstractMonitor monitorOperator,Monitorable monitoredObj,MonitoringCacheMode cacheMode) {
        // Arguments are stored as given with no null check, so callers must pass a non-null
        // monitor for the worker classes to run the command.
        this.monitorOperator = monitorOperator;
        this.monitoredObj = monitoredObj;
        this.cacheMode = cacheMode;
    }

    public AbstractMonitor getMonitorOperator() {
        return monitorOperator;
    }

    public Monitorable getMonitoredObj() {
        return monitoredObj;
    }

    public MonitoringCacheMode getCacheMode() {
        return cacheMode;
    }
    
    
}
