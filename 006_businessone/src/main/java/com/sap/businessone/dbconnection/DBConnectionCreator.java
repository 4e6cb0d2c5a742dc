package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Both default methods only supply a timeout, so implementations override just the forms that take
 * a timeout.
 */
public interface DBConnectionCreator {
    /**
     * The default maximum connection retry count after creating connection failed
     */
    int DEFAULT_CONN_RETRY_COUNT = 3;
    /**
     * The default connection timeout, 15 seconds
     */
    int DEFAULT_CONN_TIME = 15;

    /**
     * The default connection validate timeout, 5 seconds
     */
    int DEFAULT_CONN_VALIDATE_TIME = 5;

    /**
     * Create a JDBC connection to the database instance
     * @param dbServer DBServerInstance
     * @param databaseName database name
     * @param timeout timeout, in seconds
     * @return connection JDBC connection
     * @throws SQLException In case of creating connection failed
     */
    Connection createConnection(DBServerInstance dbServer, String databaseName, int timeout) throws SQLException;

    /**
     * Create a JDBC connection to the database instance with default connection time which is 15s
     * @param dbServer DBServerInstance
     * @param databaseName database name
     * @return connection JDBC connection
     * @throws SQLException In case of creating connection failed
     */
    default Connection createConnection(DBServerInstance dbServer, String databaseName) throws SQLException {
        // Uses the 15-second default connect timeout.
        return createConnection(dbServer, databaseName, DBConnectionCreator.DEFAULT_CONN_TIME);
    }

    /**
     * Check whether the DB connection information can be used to access database instance
     * @param dbServer DBServerInstance
     * @param timeout timeout, in seconds
     * @return true if the connection information can be used to access database instance, false otherwise
     */
    boolean testConnection(DBServerInstance dbServer, int timeout);

    /**
     * Check whether the DB connection information can be used to access database instance with default connection test time which is 5s
     * @param dbServer DBServerInstance
     * @return true if the connection information can be used to access database instance, false otherwise
     */
    default boolean testConnection(DBServerInstance dbServer) {
        // Uses the 5-second validation timeout, which is shorter than the connect timeout.
        return testConnection(dbServer, DEFAULT_CONN_VALIDATE_TIME);
    }

    /**
     * Clean up the created connections on the specified database server instance
     * @param dbServerInstance DBServerInstance
     */
    void cleanupConnection(DBServerInstance dbServerInstance);
}
