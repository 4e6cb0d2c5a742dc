/*
 * SQL Server implementation in which each method opens a connection for the given schema through
 * DataSourceManager, runs SQL through JDBCTemplate, and closes the connection in finally. Backup
 * and restore copy rows within the database using SELECT INTO and truncate-then-insert, while
 * file-system export and import throw UnsupportedOperationException. Identifiers are joined into
 * the SQL unquoted, and most statements treat any non-negative executeSQL result as success.
 */
package com.sap.businessone.dbutil;

import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLServerDBUtility extends AbstractDBUtility implements DBUtility {
	private static final Log logger = LogFactory.getLogger(SQLServerDBUtility.class);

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
			conn = DataSourceManager.getSQLServerConnection(hanaSchema);
			return this.createObjectInternal(conn, sqlFileName);
		} catch (SQLException e) {
			logger.error("Failed to retrive the connnection to SQLServer: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	public boolean isTableExists(String hanaSchema, String tableName) {
		Connection conn = null;
		// The schema is mapped to a company name and compared with TABLE_CATALOG, which holds the
		// database name, so the check covers the whole database rather than one SQL Server schema.
		String sourceSchemaName = new CompanyConfig().getCompanyName(hanaSchema);
		// isTableExistsInternal fills the placeholders in order: catalog first, then table name.
		// Any returned row means the table exists.
		String sql = "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_CATALOG = ? AND  TABLE_NAME = ?";

		try {
			conn = DataSourceManager.getSQLServerConnection(hanaSchema);
			return this.isTableExistsInternal(conn, sql, sourceSchemaName, tableName);
		} catch (SQLException e) {
			logger.error("Failed to retrieve the connnection to SQLServer: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	public boolean isColumnExists(String schema, String tableName, String columnName) {
		// Returns false without querying the database.
		return false;
	}

	public boolean dropTable(String hanaSchema, String tableName) {
		Connection conn = null;
		// The table name is unquoted and resolves against the connection's default schema.
		String sql = "drop table " + tableName;
		int rt = -1;

		try {
			conn = DataSourceManager.getSQLServerConnection(hanaSchema);
			JDBCTemplate template = new JDBCTemplate(conn);
			rt = template.executeSQL(sql);
			return (rt >= 0 ? true : false);
		} catch (SQLException e) {
			logger.error("Failed to retrieve the connnection to SQLServer: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	public boolean backupTable(String schema, String tableName, String backupTable) {
		Connection conn = null;
		// For backupTable T_BAK and tableName T this gives SELECT * INTO T_BAK FROM T. That
		// statement creates T_BAK, so it fails when T_BAK already exists.
		String sql = "SELECT * INTO " + backupTable + " FROM " + tableName;
		int rt = -1;
		try {
			conn = DataSourceManager.getSQLServerConnection(schema);
			JDBCTemplate template = new JDBCTemplate(conn);
			rt = template.executeSQL(sql);
			return (rt >= 0 ? true : false);
		} catch (SQLException e) {
			logger.error("Failed to retrieve the connnection to SQLServer: " + e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	@Override
	public boolean backupTableToFS(String hanaSchema, String tableName, String dir) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean restoreTableFromFS(String hanaSchema, String tableName, String dir) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean restoreTable(String schema, String tableName, String backupTableName) {
		Connection conn = null;

		// Truncate and insert run in one transaction, so an insert failure also undoes the
		// truncate. Only the result of the insert is checked.
		String truncateSQL = "truncate table " + tableName;
		String insertSQL = "INSERT INTO " + tableName + " SELECT * FROM " + backupTableName;

		try {
			conn = DataSourceManager.getSQLServerConnection(schema);
			// Auto-commit is turned off on both the connection and the template, so neither
			// statement commits before the explicit commit.
			conn.setAutoCommit(false);

			JDBCTemplate template = new JDBCTemplate(conn);
			template.setAutoCommit(false);
			template.executeSQL(truncateSQL);
			// A negative result from the insert rolls back the transaction, which restores the
			// rows that were truncated.
			if (template.executeSQL(insertSQL) < 0) {
				JDBCUtil.rollback(conn);
				logger.error("Failed to restore table " + tableName + " from " + backupTableName);
				return false;
			}

			// The commit happens only after the insert succeeded. The connection is then closed in
			// finally with auto-commit still off.
			conn.commit();
		} catch (SQLException e) {
			JDBCUtil.rollback(conn);
			e.printStackTrace();
			logger.error(e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}

		return true;
	}

	@Override
	public boolean isSPExists(String hanaSchema, String spName) {
		Connection conn = null;
		try {
			conn = DataSourceManager.getSQLServerConnection(hanaSchema);
			JDBCTemplate template = new JDBCTemplate(conn);
			// Type 'P' in sys.objects marks SQL stored procedures. The name is matched in every
			// schema, not just one.
			String sql = "SELECT Count(*) FROM sys.objects WHERE type = 'P' AND name = ? ";
			Object[] parameters = new Object[] { spName };

			int count = 0;
			count = template.executePreparedQuery(sql, parameters, new DataReceivedCallback<Integer>() {

				@Override
				public Integer received(ResultSet rs) throws SQLException {
					// Count(*) always yields one row, so the else branch is only a fallback that
					// returns 0.
					if (rs.next())
						return rs.getInt(1);
					else
						return 0;
				}
			});

			return (count > 0);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}

	}

	@Override
	public boolean dropSP(String schema, String spName) {
		Connection conn = null;
		try {
			conn = DataSourceManager.getSQLServerConnection(schema);
			JDBCTemplate template = new JDBCTemplate(conn);
			// The procedure name is unquoted, and any non-negative result counts as a successful
			// drop.
			String sql = "drop procedure " + spName;
			int ret = template.executeSQL(sql);
			return (ret >= 0);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}
}
