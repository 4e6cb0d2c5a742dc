/*
 * Stores and reads name/value rows in the COMM_CONFIG table of the COMMON schema, where each name
 * is the display string of a nested enum constant. Table create, exists and drop calls go through
 * a HanaDBUtility. Each row read or write opens its own connection from DataSourceManager and
 * closes it in a finally block. The write and delete methods share one static lock, so they run
 * one at a time across all instances in the JVM, while reads take no lock.
 */
package com.sap.businessone.config;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.HanaDBUtility;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class CommonConfig {
	private static final Log logger = LogFactory.getLogger(CommonConfig.class);
	/**
	 * This schema is passed both to the utility and to DataSourceManager; the SQL names only the
	 * table, so it depends on the connection opened for this schema.
	 */
	private final String SCHEMA_NAME = "COMMON";
	private final String TABLE_NAME = "COMM_CONFIG";
	/**
	 * Static, so every CommonConfig instance serializes its writes on the same monitor.
	 */
	private static final Object lockObj = new Object();
	private DBUtility utility;
	
	/**
	 * Each constant carries the exact string stored in the NAME column, e.g. INST_NAME is stored
	 * as "NewdbInstName".
	 */
	public static enum COMM_CONFIG_KEY {
		INST_NAME("NewdbInstName"),
		SERVER_NAME("serverName"),
		LICENSE_PORT("licensePort"),
		LICENSE_ADDR("licenseAddr"),
		LICENSE_USER("licenseUser"),
		LICENSE_PASS("licensePassword"),
		APP_VERSION("appVersion"),
		CR_CONTENT_PATH("crContentPath"),
		DASHBOARD_CONTENT_PATH("dashboardContentPath"),
		MODEL_CONTENT_PATH("modelContentPath"),
		SOLUTION_TYPE("solutionType");
		
		private String displayName;
		COMM_CONFIG_KEY(String keyName){
			this.displayName = keyName;
		}
		
		public String getDisplayName(){
			return this.displayName;
		}
	}
	
	public CommonConfig() {
		utility = new HanaDBUtility();
	}
	
	public boolean createTable() {
		// The DDL script is located by its resource path, and the result is whatever the utility
		// reports.
		return utility.createDBObject(SCHEMA_NAME, "/com/sap/businessone/config/create_common_config_table.sql");
	}
	
	public boolean isTableExists() {
		return utility.isTableExists(SCHEMA_NAME, TABLE_NAME);
	}
	
	public boolean dropTable() {
		return utility.dropTable(SCHEMA_NAME, TABLE_NAME);
	}
	
    public String getValue(COMM_CONFIG_KEY key) throws SQLException {
        return getValue(key.getDisplayName());
    }

    /**
     * Returns VALUE from the first row whose NAME matches, or null when no row matches; a
     * SQLException reaches the caller.
     */
    private String getValue(String name) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = DataSourceManager.getIMCEServerConnection(SCHEMA_NAME);
            conn.setAutoCommit(true);

            String sql = "select \"VALUE\" from \"" + TABLE_NAME + "\" where \"NAME\" = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            rs = stmt.executeQuery();

            String value = null;
            // Only the first row is read, so any further rows with the same name are ignored.
            if (rs.next()) {
                value = rs.getString(1);
            }
            return value;
        } finally {
            JDBCUtil.close(conn, stmt, rs);
        }
    }
	
	public void setValue(COMM_CONFIG_KEY key, String value) throws SQLException {
		setValue(key.getDisplayName(), value);
	}
	
	/**
	 * Inserts when getValue finds no value for the name, otherwise updates. The check runs on its
	 * own connection before this method's statement.
	 */
	private void setValue(String name, String value) throws SQLException {
		synchronized (lockObj) {
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				conn = DataSourceManager.getIMCEServerConnection(SCHEMA_NAME);
				conn.setAutoCommit(true);
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				String sql;
				if (getValue(name) == null) {
					// The insert lists no columns, so it depends on the table having exactly NAME
					// then VALUE in that order.
					sql = "insert into \"" + TABLE_NAME + "\" values (?, ?)";
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, name);
					stmt.setString(2, value);
					stmt.executeUpdate();
				} else {
					sql = "update \"" + TABLE_NAME + "\" set \"VALUE\" = ? where \"NAME\" = ?";
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, value);
					stmt.setString(2, name);
					stmt.executeUpdate();
				}
			}
			finally {
				JDBCUtil.close(conn, stmt);
			}
		}
	}
	
	public void updateValue(COMM_CONFIG_KEY key, String value) {
		updateValue(key.getDisplayName(), value);
	}
	
	/**
	 * Update only: if no row has the name, nothing is written and no row is created. Bad names and
	 * SQL errors are logged, not thrown.
	 */
	private void updateValue(String name, String value) {
		if (name==null || name.isEmpty()) {
			logger.error("Illegal argument of \"name\": "+name);
			return;
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		// The lock is taken only after the name check, so rejected calls never wait on it.
		synchronized(lockObj) {
			try {
				conn = DataSourceManager.getIMCEServerConnection(SCHEMA_NAME);
				conn.setAutoCommit(true);
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				
				String sql = "update \"" + TABLE_NAME + "\" set \"VALUE\" = ? where \"NAME\" = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, value);
				stmt.setString(2, name);
				stmt.executeUpdate();
			} catch (SQLException e) {
				logger.error("set config table failed.", e);
			} finally {
				JDBCUtil.close(conn, stmt);
			}
		}
	}
	
	/**
	 * Removes every row but leaves the table in place; a SQLException reaches the caller.
	 */
	public void clearAll() throws SQLException {
		synchronized (lockObj) {
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				conn = DataSourceManager.getIMCEServerConnection(SCHEMA_NAME);
				conn.setAutoCommit(true);
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				String sql;
				
				sql = "delete from \"" + TABLE_NAME + "\"";
				stmt = conn.prepareStatement(sql);
				stmt.executeUpdate();
			}
			finally {
				JDBCUtil.close(conn, stmt);
			}
		}
	}
	
	/**
	 * Never returns null. On a SQL error it logs and returns the rows read so far, possibly none;
	 * a later row with a duplicate NAME overwrites an earlier one.
	 */
	public Map<String, String> getCommonConfigValues() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Map<String, String> values = new HashMap<String, String>();
		
		try {
			conn = DataSourceManager.getIMCEServerConnection(SCHEMA_NAME);
			conn.setAutoCommit(true);
			
			String sql = "select * from \"" + TABLE_NAME + "\"";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				values.put(rs.getString("NAME"), rs.getString("VALUE"));
			}
		} catch (SQLException e) {
			logger.error("Error on getting common config data", e);
		} finally {
			JDBCUtil.close(conn, stmt, rs);
		}
		return values;
	}
}
