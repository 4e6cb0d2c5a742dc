/*
 * Holds one Tomcat JDBC pool for the whole process, using the URL and credentials from
 * PropertiesObject. The pool is configured when the class loads. On the first call,
 * getDataSourceInstance polls the database with a direct connection until it answers or about
 * fifteen minutes pass, then reapplies the settings and marks the pool ready.
 * resetDataSourceInstance closes the pool and configures a fresh one, which later
 * getDataSourceInstance calls return.
 */
package com.sap.businessone.dataconnection;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer;

/**
 * The IMCEserverDataSource is used to get connections to IMCE server based on
 * org.apache.tomcat.jdbc.pool.DataSource in order to facilitate maintenance
 *
 */
public class IMCEserverDataSource {

    private static final Log logger = LogFactory.getLogger(IMCEserverDataSource.class);
    private static final String NGDB_JDBC_DRIVER = "com.sap.db.jdbc.Driver";
    private static PropertiesObject propertiesObject = PropertiesObject.getInstance();

    /**
     * Must be declared before imce_dataSource, because static initializers run in order and the
     * constructor's initial() call configures this object.
     */
    private static DataSource dataSource = new DataSource();
    private static final IMCEserverDataSource imce_dataSource = new IMCEserverDataSource();
    private static final Object lock = new Object();
    /**
     * Volatile so the unlocked fast-path read sees the write made inside the synchronized block;
     * nothing clears it, not even a reset.
     */
    private static volatile boolean isInitialed = false;

    private IMCEserverDataSource() {
        initial();
    }

    /**
     * Get the DataSource instance. On the first call it waits until the
     * database can be reached (at most 180 checks, 5 seconds apart) and
     * initializes the pool.
     *
     * @return The DateSource instance.
     */
    public static DataSource getDataSourceInstance() {
        if (isInitialed) {
            return dataSource;
        } else {
            synchronized (lock) {
                // Checked again under the lock so threads that queued behind the first caller
                // return without polling again.
                if (isInitialed) {
                    return dataSource;
                }
                int checkCounts = 0;
                while (!checkHana()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkCounts++;
                    // 180 checks with 5-second sleeps is about 15 minutes; after that the loop
                    // stops waiting, but the pool is still initialized and marked ready.
                    if (checkCounts >= 180) {
                        logger.warn("hana didn't start in 15 minutes");
                        break;
                    }
                }
                initial();
                isInitialed = true;
                return dataSource;
            }
        }
    }

    private static void initial() {
        dataSource.setDriverClassName(NGDB_JDBC_DRIVER);
        dataSource.setUrl(propertiesObject.getIMCE_URL());
        dataSource.setUsername(propertiesObject.getIMCE_USER());
        dataSource.setPassword(propertiesObject.getIMCE_PSSWORD());
        dataSource.setMaxActive(SystemConfig.getIMCEConnMaxActive());
        dataSource.setMaxIdle(SystemConfig.getIMCEConnMaxIdle());
        dataSource.setMaxWait(SystemConfig.getIMCEConnMaxWait());
        dataSource.setTestWhileIdle(true);
        // Idle connections become eligible for eviction after 1000 ms, and the validation query
        // checks idle connections as well as each one handed out on borrow.
        dataSource.setMinEvictableIdleTimeMillis(1000);
        dataSource.setTestOnBorrow(true);
        dataSource.setValidationQuery("select 1 from dummy");
        dataSource.setJdbcInterceptors(StatementFinalizer.class.getName());

        int removeAbandonedTimeout = SystemConfig.getRemoveAbandonedTimeout();
        // A timeout of zero or less leaves abandoned-connection removal off; a positive value
        // makes the pool reclaim and log connections held longer than that.
        if (removeAbandonedTimeout > 0) {
            dataSource.setLogAbandoned(true);
            dataSource.setRemoveAbandoned(true);
            dataSource.setRemoveAbandonedTimeout(removeAbandonedTimeout);
        }
    }

    /**
     * Close the current DataSource and replace it with a newly initialized
     * one.
     */
    public static synchronized void resetDataSourceInstance() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dataSource = new DataSource();
        initial();
    }

    /**
     * Opens and closes a single connection outside the pool. A SQLException means the database is
     * not reachable yet. A missing driver class escapes as a RuntimeException out of
     * getDataSourceInstance, leaving the pool unmarked.
     */
    private static boolean checkHana() {
        logger.warn("check database...");
        Connection conn = null;
        try {
            Class.forName(NGDB_JDBC_DRIVER);
            conn = DriverManager.getConnection(propertiesObject.getIMCE_URL(),
                    propertiesObject.getIMCE_USER(),
                    propertiesObject.getIMCE_PSSWORD());

            return true;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
