/*
 * Lets callers release JDBC resources without nested try blocks. Each single-argument method skips
 * null and logs a SQLException instead of throwing it. The combined overloads chain these calls,
 * so one failed close never stops the next one.
 */
package com.sap.businessone.jdbc;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet closing and rolling back of JDBC resources: null arguments are skipped and failures are
 * only logged.
 */
public class JDBCUtil {
	private static final Log logger = LogFactory.getLogger(JDBCUtil.class);

	private JDBCUtil() {
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("Failed to close connection", e);
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				logger.error("Failed to close statement", e);
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error("Failed to close result set", e);
			}
		}
	}

	public static void close(Connection conn, Statement stmt) {
		// The statement is closed before the connection; a failure there is only logged, so the
		// connection is still closed.
		close(stmt);
		close(conn);
	}

	public static void close(Statement stmt, ResultSet rs) {
		close(rs);
		close(stmt);
	}

	/**
	 * Closes in reverse order of creation: result set, statement, connection.
	 */
	public static void close(Connection conn, Statement stmt, ResultSet rs) {
		close(rs);
		close(stmt);
		close(conn);
	}

	/**
	 * A null connection is ignored, and a failed rollback raises nothing, so no new exception is
	 * added on top of whatever led to the rollback.
	 */
	public static void rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				logger.error("Failed to roll back transaction", e);
			}
		}
	}
}
