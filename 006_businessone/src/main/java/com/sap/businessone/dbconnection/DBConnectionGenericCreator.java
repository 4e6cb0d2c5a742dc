/*
 * Shared base for the database-specific creators. Subclasses build a JDBC URL and call the
 * protected createConnection, which opens a connection through DriverManager with retries and
 * checks that it is valid. When method monitoring is enabled, it also reports the time taken as a
 * performance event and returns the connection wrapped in a ConnectionInterceptor proxy.
 * testConnection opens a connection through the subclass's public createConnection against the
 * default schema, checks it and closes it.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.dbconnection.interceptor.ConnectionInterceptor;
import com.sap.businessone.sld.event.EventDispatchService;
import com.sap.businessone.sld.event.performance.MethodPerformanceEvent;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.system.SystemGlobalSetting;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DBConnectionGenericCreator implements DBConnectionCreator {
    private static final Logger logger = LoggerFactory.getLogger(DBConnectionGenericCreator.class);
    /**
     * Subclasses overwrite this on each createConnection call. Because the factory shares one
     * instance per type, it holds the URL from the most recent call.
     */
    protected String connUrl;

    protected abstract String getDefaultSchema();

    protected boolean isValidConnection(Connection conn) throws SQLException {
        return conn.isValid(5);
    }

    protected Connection createConnection(String connUrl, String userName, String password)
            throws SQLException {
        Exception error = null;
        // The counter is raised before each attempt and the loop runs while it is at most 3, so
        // there are at most four attempts. After the fourth, the counter is 4 and the method
        // throws.
        int retryCount = 0;
        long startTimeStamp = System.currentTimeMillis();
        do {
            try {
                retryCount++;
                Connection conn = null;
                // Credentials are sent only when both are non-null; otherwise the URL alone must
                // carry authentication.
                if (userName != null && password != null) {
                    conn = DriverManager.getConnection(connUrl, userName, password);
                } else {
                    conn = DriverManager.getConnection(connUrl);
                }

                if (!isValidConnection(conn)) {
                    // An invalid connection counts as a used attempt but records no error.
                    continue;
                }

                if (!SystemGlobalSetting.getDBPerformanceConfig().isMethodMonitorEnabled()) {
                    return conn;
                }

                MethodPerformanceEvent dbEvent = new MethodPerformanceEvent();
                // The start time is taken before the first attempt, so the reported duration
                // includes failed retries.
                dbEvent.setStartTimeStamp(startTimeStamp);
                dbEvent.setClassName(getClass().getName());
                dbEvent.setMethodName("createConnection");
                dbEvent.setEndTimeStamp(System.currentTimeMillis());
                Object[] args = new Object[] {connUrl};
                dbEvent.setArgs(args);
                EventDispatchService.process(dbEvent);

                // The proxy implements only the Connection interface, so callers cannot cast the
                // result to a driver-specific class.
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {Connection.class}, new ConnectionInterceptor(conn));
            } catch (Exception e) {
                logger.error(String.format("Establishing DB connection[%s] error with %s time retry",
                        connUrl, retryCount), e);
                error = e;
            }
        } while (retryCount <= 3);

        // The cause is the last exception caught, or null if every attempt returned an invalid
        // connection.
        throw new SQLException(String.format("Establishing DB connection by %s failed", connUrl), error);
    }

    @Override
    public boolean testConnection(DBServerInstance dbserver, int timeout) {
        try {
            Connection conn = createConnection(dbserver, getDefaultSchema(), timeout);
            // Try-with-resources closes the connection once isValid has returned.
            try (Connection connection = conn) {
                return conn.isValid(timeout);
            }
        } catch (Exception e) {
            // Any failure, including a null server, is reported as false and logged only at debug
            // level.
            logger.debug("testConnection::dbserver:{}::create connection failed",
                    dbserver == null ? "null" : dbserver.getName(), e);
        }

        return false;
    }

    @Override
    public void cleanupConnection(DBServerInstance dbserver) {
        // do nothing by default
    }

    public String getConnectionURL() {
        return connUrl;
    }
}
