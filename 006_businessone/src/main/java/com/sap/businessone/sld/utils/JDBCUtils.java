/*
 * Static JDBC helpers that read a database or schema name out of a JDBC URL, tell HANA from SQL
 * Server by URL prefix, quietly roll back and close connections, statements and result sets, and
 * check the HANA and SQL Server catalogs for schemas, procedures and tables. Each catalog check
 * runs one parameterized query, treats any returned row as existence, and closes its own result
 * set and statement while leaving the caller's connection open. ensureHanaSchema builds on
 * isHANASchemaExist and issues CREATE SCHEMA only when that check finds nothing.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.dbconnection.DBMServerType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JDBCUtils {

	private static Logger logger = LoggerFactory.getLogger(JDBCUtils.class);

	public static String getDBNameFromJDBCUrl(String jdbcUrl)
	{
		AssertUtils.notNull(jdbcUrl);
		StringBuilder schema=new	StringBuilder(jdbcUrl);
		int index=schema.indexOf("://");
		schema.delete(0, index+3);
		index=schema.indexOf(";");
		if(index>-1)
		{
			schema.delete(0, index+1);
		}
		 index=schema.indexOf("/");
		if(index>-1)
		{
			schema.delete(0, index+1);
		}
		int splitIndex=-1;
		// "DatabaseName=" wins over "currentschema=". "DatabaseName=" is matched case-insensitively,
		// "currentschema=" case-sensitively, and the last occurrence is used.
		index=org.apache.commons.lang.StringUtils.lastIndexOfIgnoreCase(schema.toString(), "DatabaseName=");
		if(index>-1)
		{
			// The value runs to the next '&' after the key, or to the end of the string.
			splitIndex=schema.indexOf("&", index);
			if(splitIndex>-1)
			{
				return schema.substring(index+"DatabaseName=".length(),splitIndex);
			}else{
				return schema.substring(index+"DatabaseName=".length());
			}
		}
		index=schema.lastIndexOf("currentschema=");
		if(index>-1)
		{
			splitIndex=schema.indexOf("&", index);
			if(splitIndex>-1)
			{
				return schema.substring(index+"currentschema=".length(),splitIndex);
			}else{
				return schema.substring(index+"currentschema=".length());
			}
		}

		if(schema.toString().contains(":"))
		{
			if(logger.isInfoEnabled())
			logger.info("Can't parse schema from JDBC URL: "+jdbcUrl);

			return null;
		}
		return schema.toString();

	}
	/**
	 * Only the prefix is compared. Any other prefix throws RuntimeException instead of returning
	 * null.
	 */
	public static DBMServerType getDBMServerTypeByJDBCUrl(String jdbcUrl)
	{
		AssertUtils.hasLength(jdbcUrl, "JDBC Url can't be Null");
		if (jdbcUrl.startsWith("jdbc:sap://")) {
			return DBMServerType.HANA;
		} else if (jdbcUrl.startsWith("jdbc:sqlserver://")
				|| jdbcUrl.startsWith("jdbc:microsoft:sqlserver://")) {
			return DBMServerType.MSSQL;
		} else {
			throw new RuntimeException("Unknown DB type: " + jdbcUrl);
		}
	}
	/**
	 * Applies the same prefix test to the connection's metadata URL. A SQLException from the
	 * metadata call is logged and gives null, but an unknown prefix still throws RuntimeException,
	 * which the catch does not cover.
	 */
	public static DBMServerType getDBMServerType(Connection conn) {
		try {
			String jdbcUrl = conn.getMetaData().getURL();
			if (jdbcUrl.startsWith("jdbc:sap://")) {
				return DBMServerType.HANA;
			} else if (jdbcUrl.startsWith("jdbc:sqlserver://")
					|| jdbcUrl.startsWith("jdbc:microsoft:sqlserver://")) {
				return DBMServerType.MSSQL;
			} else {
				throw new RuntimeException("Unknown DB type: " + jdbcUrl);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	/**
	 * A null connection is ignored and a rollback failure is only logged, so this can run in
	 * cleanup paths without replacing the original error.
	 */
	public static void rollback(final Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.rollback();
		} catch (SQLException e) {
			logger.error(LogUtils.getCurMethod() + "Failure on rolling back DB connection::", e);
		}

	}
	/**
	 * Resources are closed in reverse order of creation: result set, then statement, then
	 * connection. Each single close skips null and logs its own failure, so one failing close
	 * never stops the later ones.
	 */
	public static void close(final Connection conn, final Statement stmt, final ResultSet rs) {
		close(rs);
		close(stmt);
		close(conn);
	}
	
	public static void close(final Connection conn, final Statement stmt) {
		close(stmt);
		close(conn);
	}

	public static void close(final Statement stmt, final ResultSet resultSet) {
		close(resultSet);
		close(stmt);
	}

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "Failure on closing DB connection::", e);
			}
		}
	}

	public static void close(ResultSet resultSet)  {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "Failure on closing ResultSet::", e);
			}
		}
	}

	public static void close(Statement statement)  {
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "Failure on closing statement::", e);
			}
		}
	}
	/* HANA Functions */
	public static boolean isHANASchemaExist(Connection connection, String schema) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// The schema name is compared exactly as passed. A query error propagates as
			// SQLException, and the finally block closes the result set and statement either way.
			statement = connection.prepareStatement("SELECT * FROM PUBLIC.SCHEMAS WHERE SCHEMA_NAME = ?");
			statement.setString(1, schema);
			rs = statement.executeQuery();
			return rs.next();
		} finally {
			close(rs);
			close(statement);
		}
	}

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

	/* SQL Server functions */

	public static boolean isSQLServerSchemaExist(Connection connection, String database) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// On SQL Server the checked name is a database, looked up in SYS.DATABASES.
			statement = connection.prepareStatement("SELECT * FROM SYS.DATABASES WHERE NAME = ?");
			statement.setString(1, database);
			rs = statement.executeQuery();
			return rs.next();
		} finally {
			close(rs);
			close(statement);
		}
	}
	public static void ensureHanaSchema(Connection connection, String schema) throws SQLException {
		Statement statement = null;
		try {
			// The schema is created only when the check finds none, so repeated calls are
			// harmless. Otherwise the statement stays null and close(null) does nothing. The
			// identifier goes through StringUtils.quote and is concatenated, since JDBC cannot
			// bind an identifier as a parameter.
			if (!isHANASchemaExist(connection, schema)) {
				statement = connection.createStatement();
				statement.execute("CREATE SCHEMA " + StringUtils.quote(schema));
			}
		} finally {
			close(statement);
		}
	}
}
