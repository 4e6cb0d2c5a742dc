/*
 * Collects JDBC helpers: close and rollback methods that accept null and log instead of throwing,
 * and existence checks against the HANA PUBLIC catalog views and SQL Server's SYS.DATABASES. Each
 * check binds its names as parameters, reports whether at least one row came back, and closes its
 * result set and statement in finally, leaving the connection to the caller. ensureHanaSchema
 * builds on isHANASchemaExist to create a schema only when none is found.
 */
package com.sap.businessone.sld.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JDBCUtils {
    private static Logger logger = LoggerFactory.getLogger(JDBCUtils.class);

    /**
     * Does nothing for null. A failed rollback is logged, not rethrown, so it can be called from a
     * catch block without replacing the original exception.
     */
    public static void rollback(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.rollback();
        } catch (SQLException e) {
            logger.error("Failure on rolling back DB connection", e);
        }
    }

    /**
     * Closes in reverse order of acquisition: result set, then statement, then connection. Each
     * step handles its own failure, so one failing close does not stop the later ones.
     */
    public static void close(Connection conn, Statement stmt, ResultSet rs) {
        close(rs);
        close(stmt);
        close(conn);
    }

    public static void close(Connection conn, Statement stmt) {
        close(stmt);
        close(conn);
    }

    public static void close(Statement stmt, ResultSet resultSet) {
        close(resultSet);
        close(stmt);
    }

    /**
     * Catches Exception rather than only SQLException, so runtime errors from the driver are
     * logged too.
     */
    public static void close(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Exception e) {
            logger.error("Failure on closing DB connection", e);
        }
    }

    public static void close(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
            resultSet.close();
        } catch (Exception e) {
            logger.error("Failure on closing ResultSet", e);
        }
    }

    public static void close(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (Exception e) {
            logger.error("Failure on closing statement", e);
        }
    }

    /**
     * True when PUBLIC.SCHEMAS has a row whose name equals schema exactly, so the case must match
     * the catalog. Only the first row is probed; no columns are read.
     */
    public static boolean isHANASchemaExist(Connection connection, String schema) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = connection.prepareStatement("SELECT * FROM PUBLIC.SCHEMAS WHERE SCHEMA_NAME = ?");
            statement.setString(1, schema);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            close(rs);
            close(statement);
        }
    }
    
    /**
     * True when the given schema holds a procedure with exactly that name.
     */
    public static boolean isHANASPExist(Connection connection, String schema, String procedureName) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = connection.prepareStatement("SELECT * FROM PUBLIC.PROCEDURES WHERE SCHEMA_NAME = ? and PROCEDURE_NAME=?");
            statement.setString(1, schema);
            statement.setString(2, procedureName);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            close(rs);
            close(statement);
        }
    }

    /**
     * True when the given schema holds a table with exactly that name.
     */
    public static boolean isHANATableExist(Connection connection, String schema, String table) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = connection.prepareStatement("SELECT * FROM PUBLIC.TABLES WHERE SCHEMA_NAME= ? AND TABLE_NAME=?");
            statement.setString(1, schema);
            statement.setString(2, table);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            close(rs);
            close(statement);
        }
    }

    /**
     * Looks for a row in SYS.DATABASES whose NAME equals database.
     */
    public static boolean isSQLServerSchemaExist(final Connection connection, final String database)
            throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = connection.prepareStatement("SELECT * FROM SYS.DATABASES WHERE NAME = ?");
            statement.setString(1, database);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            close(rs);
            close(statement);
        }
    }

    /**
     * Creates the schema only if isHANASchemaExist finds none, so a second call does nothing. The
     * name is passed through StringUtils.quote and concatenated into the DDL, because JDBC cannot
     * bind identifiers as parameters.
     */
    public static void ensureHanaSchema(final Connection connection, final String schema) throws SQLException {
        Statement statement = null;

        try {
            if (!isHANASchemaExist(connection, schema)) {
                statement = connection.createStatement();
                statement.execute("CREATE SCHEMA " + StringUtils.quote(schema));
            }
        } finally {
            close(statement);
        }
    }
}
