/*
 * HANA implementation that builds SQL with double-quoted identifiers, runs it over a connection
 * from DataSourceManager, and returns false after logging when an SQLException occurs. Existence
 * checks run a probe SELECT and take any failure to mean absence. Export and import go through a
 * JDBCTemplate created without a connection. Table-to-table backup and restore, and both
 * stored-procedure operations, throw UnsupportedOperationException.
 */
package com.sap.businessone.dbutil;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class HanaDBUtility extends AbstractDBUtility implements DBUtility {
	private static final Log logger = LogFactory.getLogger(HanaDBUtility.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.businessone.dbutil.DBUtility#createDBObject(java.lang.String,
	 * java.lang.String)
	 */
	public boolean createDBObject(String hanaSchema, String sqlFileName) {
		Connection conn = null;
		try {
			conn = DataSourceManager.getIMCEServerConnection(hanaSchema);
			return this.createObjectInternal(conn, sqlFileName);
		} catch (SQLException e) {
			logger.error("Failed to retrive the connnection from HANA: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	/**
	 * Any SQLException means false, whether the table is missing or the connection or statement
	 * failed. The schema is left unquoted, so it is matched under normal identifier rules, while
	 * the table name is quoted and matched exactly.
	 */
	public boolean isTableExists(String schema, String tableName) {
		String sql = "select 1 from " + schema + ".\"" + tableName + "\"";

		Connection conn = null;
		Statement stmt = null;
		try {
			// Unlike createDBObject and dropTable, this asks for a connection without passing the
			// schema.
			conn = DataSourceManager.getIMCEServerConnection();
			stmt = conn.createStatement();
			// No rows are read, because only whether the statement executes matters.
			stmt.execute(sql);
			return true;
		} catch (SQLException e) {
			logger.error("Failed to retrive the connnection from HANA: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn, stmt);
		}
	}

	public boolean isColumnExists(String schema, String tableName, String columnName) {
		// For schema S, table T and column C this builds select "C" from "S"."T", which fails and
		// so gives false if the column is missing.
		String sql = "select \"" + columnName + "\" from \"" + schema + "\".\"" + tableName + "\"";

		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DataSourceManager.getIMCEServerConnection();
			stmt = conn.createStatement();
			stmt.execute(sql);
			return true;
		} catch (SQLException e) {
			logger.error("Failed to retrive the connnection from HANA: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn, stmt);
		}
	}

	public boolean dropTable(String schema, String tableName) {
		// dropTableInternal treats only a result of 0 as success.
		String sql = "drop table \"" + schema + "\".\"" + tableName + "\"";
		Connection conn = null;
		try {
			conn = DataSourceManager.getIMCEServerConnection(schema);
			return this.dropTableInternal(conn, sql);
		} catch (SQLException e) {
			logger.error("Failed to retrive the connnection from HANA: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	@Override
	public boolean backupTable(String schema, String tableName, String backTableName) {
		// HANA callers must use backupTableToFS for backups.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean backupTableToFS(String schema, String tableName, String dir) {
		// escape single quotes so the directory stays a single string literal
		String safeDir = dir == null ? null : dir.replace("'", "''");
		// For schema S, table T and dir /tmp/x this gives Export "S"."T" AS BINARY INTO '/tmp/x'
		// WITH REPLACE. A null dir is joined as the text null.
		String sql =
				"Export \"" + schema + "\".\"" + tableName + "\" AS BINARY INTO '" + safeDir + "' WITH REPLACE ";
		// Built without a connection, so JDBCTemplate decides what to connect to. Only a result of
		// 0 counts as success.
		JDBCTemplate jdbcTemplate = new JDBCTemplate();
		int res = jdbcTemplate.executeSQL(sql);
		return (res == 0);
	}

	@Override
	public boolean restoreTableFromFS(String schema, String tableName, String dir) {
		// escape single quotes so the directory stays a single string literal
		String safeDir = dir == null ? null : dir.replace("'", "''");
		// Mirrors the export: it reads the same directory layout back into "S"."T" and overwrites
		// the table.
		String sql =
				"Import \"" + schema + "\".\"" + tableName + "\" AS BINARY FROM '" + safeDir + "' WITH REPLACE ";
		JDBCTemplate jdbcTemplate = new JDBCTemplate();
		int res = jdbcTemplate.executeSQL(sql);
		return (res == 0);
	}

	@Override
	public boolean restoreTable(String schema, String tableName, String backupTableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSPExists(String schema, String spName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean dropSP(String schema, String spName) {
		throw new UnsupportedOperationException();
	}

}
