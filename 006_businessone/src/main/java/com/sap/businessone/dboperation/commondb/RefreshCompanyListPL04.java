/*
 * Runs company-list refreshes one at a time per CommonDB id and lets a waiting call skip its own
 * refresh when a refresh started after it arrived. Each call joins a per-id queue, takes the
 * per-id monitor and waits until it reaches the head of the queue. It then either returns true
 * because a later refresh already covers it, or runs doRefresh and records that refresh's start
 * time on success. The three static maps share the id as key and are never cleared.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.sld.model.CommonDB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RefreshCompanyListPL04 implements RefreshCompanyList {
    private final Logger logger = LoggerFactory.getLogger(RefreshCompanyListPL04.class);

    /**
     * Holds, per id, the time taken just before the last doRefresh that succeeded.
     */
    private static final Map<Integer, Long> lastRefreshStartTimes = new Hashtable<Integer, Long>();
    private static final Map<Integer, Object> locks = new Hashtable<Integer, Object>();
    /**
     * Holds, per id, the pending calls in arrival order; the head of each list is the next call
     * allowed to proceed.
     */
    private static final Map<Integer, List<RefreshCompanyListPL04>> threads = new Hashtable<Integer, List<RefreshCompanyListPL04>>();

    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public boolean refreshCompanyList() {
        Integer id = commonDB.getId();
        List<RefreshCompanyListPL04> waits = threads.get(id);
        // Double-checked creation under the class lock, so two first callers for one id end up
        // sharing one list.
        if (waits == null) {
            synchronized (RefreshCompanyListPL04.class) {
                waits = threads.get(id);
                if (waits == null) {
                    waits = Collections.synchronizedList(new ArrayList<RefreshCompanyListPL04>());
                    threads.put(id, waits);
                }
            }
        }
        // A call joins the queue before it takes the monitor, so order follows arrival at this
        // line. The finally removes the entry on every exit, including exceptions.
        waits.add(this);
        try {
            long arriveTime = System.currentTimeMillis();
            Object o = locks.get(id);
            if (o == null) {
                synchronized (RefreshCompanyListPL04.class) {
                    o = locks.get(id);
                    if (o == null) {
                        o = new Object();
                        locks.put(id, o);
                    }
                }
            }
            synchronized (o) {
                // The 100 ms timeout turns the wait into polling of the queue head, since nothing
                // here calls notify. An interrupt is logged and the loop keeps waiting.
                while (this != waits.get(0))
                    try {
                        o.wait(100);
                    } catch (InterruptedException e) {
                        logger.warn("::RefreshCompanyListPL04::refreshCompanyList::" + "::wait", e);
                    }
                // A refresh started after this request arrived already covers it
                Long lastRefreshStartTime = lastRefreshStartTimes.get(id);
                // Example: a call that arrived at 1000 ms finds a recorded start of 1200 ms, so it
                // returns true without touching the database.
                if (lastRefreshStartTime != null && arriveTime < lastRefreshStartTime.longValue())
                    return true;

                // The time is taken before the refresh, so only calls that arrived before it
                // started count as covered; a call that arrives mid-refresh triggers another one.
                long time = System.currentTimeMillis();
                if (doRefresh()) {
                    lastRefreshStartTimes.put(id, time);
                    return true;
                }
                return false;
            }
        } finally {
            waits.remove(this);
        }
    }

    /**
     * Refreshes the company list of the common database.
     */
    public boolean doRefresh() {
        CommonDBClient client = null;
        try {
            client = CommonDBClientFactory.createCommonDBClient(commonDB
                    .getDbSvrInstance(), commonDB.getName());
            client.refreshCompanyList();
            return true;
        } catch (SQLException e) {
            logger.error("::RefreshCompanyListPL04::doRefresh::" + "::Error while refreshing company list", e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::RefreshCompanyListPL04::doRefresh::" + "::Error while client disconnect", e);
                }
            }
        }
    }
}
