/*
 * Runs the company-list refresh procedure on a common DB. Concurrent callers for the same DB id
 * are serialised in arrival order. Three static maps keyed by DB id hold each DB's waiting queue,
 * its lock object and the start time of its last successful refresh. A caller that arrived before
 * a later refresh started skips its own run and reports success.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.sld.model.CommonDB;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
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
     * Start time of the last refresh per DB id, recorded only when doRefresh returns true.
     */
    private static final Map<Integer, Long> lastRefreshStartTimes = new Hashtable<Integer, Long>();
    private static final Map<Integer, Object> locks = new Hashtable<Integer, Object>();
    /**
     * Arrival-ordered queue of callers per DB id. Only the head may proceed.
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

        /*
         * Threads waiting on the lock continue in the order they arrived.
         */
        List<RefreshCompanyListPL04> waits = threads.get(id);

        // Double-checked creation under the class lock ensures each id gets a single queue, even
        // when two first callers race.
        if (waits == null) {
            synchronized (RefreshCompanyListPL04.class) {
                waits = threads.get(id);

                if (waits == null) {
                    waits = Collections.synchronizedList(new ArrayList<RefreshCompanyListPL04>());
                    threads.put(id, waits);
                }
            }
        }

        waits.add(this);

        try {
            // Taken after joining the queue. A refresh that starts later than this moment already
            // covers this caller's request.
            long arriveTime = System.currentTimeMillis();
            Object lock = locks.get(id);

            if (lock == null) {
                synchronized (RefreshCompanyListPL04.class) {
                    lock = locks.get(id);

                    if (lock == null) {
                        lock = new Object();
                        locks.put(id, lock);
                    }
                }
            }

            synchronized (lock) {

                /*
                 * Check if it's first one waiting on the lock
                 */
                while (this != waits.get(0)) {
                    try {
                        lock.wait(100L);
                    } catch (InterruptedException e) {
                        ;
                    }
                }

                Long lastRefreshStartTime = lastRefreshStartTimes.get(id);

                if (lastRefreshStartTime != null) {

                    /*
                     * Some other has given out refresh request for me, so return directly.
                     */
                    if (arriveTime < lastRefreshStartTime) {
                        return true;
                    }
                }

                // The time is read before the procedure runs, so callers arriving during this
                // refresh still refresh again.
                long time = System.currentTimeMillis();

                if (doRefresh()) {
                    lastRefreshStartTimes.put(id, time);
                    return true;
                }

                return false;
            }
        } finally {
            // Removing this caller in every exit path lets the next queued caller become the head.
            waits.remove(this);
        }
    }

    /**
     * Result is that of Statement.execute: true only if the procedure's first result is a result
     * set. Any exception is logged, rolled back and reported as false.
     */
    public boolean doRefresh() {
        logger.info("refreshCompanyList.");
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = CommonDBOperationUtils.getDBConnection(commonDB);
            stmt = conn.createStatement();

            boolean result = stmt.execute("Exec dbo.TmSp_RefreshCompList");
            conn.commit();
            return result;
        } catch (Exception e) {
            logger.error("refreshCompanyList error: " + e);

            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException sqle) {
                    ;
                }
            }

            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    ;
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    ;
                }
            }

        }
    }
}
