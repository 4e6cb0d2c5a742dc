/*
 * Base for database clients that hold a single connection. The connect methods obtain it from
 * DBConnectionFactory and replace any previous one, getConnection exposes it, and disconnect
 * closes it and sets it to null. getServerVersion runs a subclass-supplied query on it, so a
 * connect call must come first.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExternalDBClientGenericImpl implements ExternalDatabaseClient {
    private static final Logger logger = LoggerFactory.getLogger(ExternalDBClientGenericImpl.class);

    protected Connection connection;
    /**
     * Left at 0 unless a subclass sets it; the factory then applies its 15-second default.
     */
    protected int TIMEOUT;

    @Override
    public boolean connect(DBServerInstance dbServer, String databaseName) throws SQLException {
        // Returns true or throws; failures never produce false.
        connection = DBConnectionFactory.createConnection(dbServer, databaseName, TIMEOUT);
        return true;
    }

    @Override
    public boolean connectToSystemSchema(DBServerInstance dbServer) throws SQLException {
        // A null database name makes the HANA creator use SYSTEM and the SQL Server creator use
        // master.
        connection = DBConnectionFactory.createConnection(dbServer, null, TIMEOUT);
        return true;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void disconnect() throws SQLException {
        JDBCUtils.close(connection);
        connection = null;
    }

    protected abstract String getSQL4ServerVersion();

    @Override
    public String getServerVersion() throws SQLException {
        String sql = getSQL4ServerVersion();
        logger.debug(sql);

        String version = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            // Keeps the first column of the last row; the result is null if the query returns no
            // rows.
            while (rs.next()) {
                version = rs.getString(1);
            }
        } finally {
            JDBCUtils.close(stmt, rs);
        }

        return version;
    }
}
