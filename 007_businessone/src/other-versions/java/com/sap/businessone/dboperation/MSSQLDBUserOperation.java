/*
 * Manages SQL Server logins and database users. Each method opens its own connection through
 * DBConnectionFactory with auto-commit off. It looks up a catalog view with a bound parameter,
 * then builds DDL text, because DDL names and passwords cannot be bound. The two escape helpers
 * keep bracketed names and quoted passwords intact inside that text. Each method commits once at
 * the end and closes every JDBC object in its own finally block.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLDBUserOperation implements DBUserOperation {

	/**
	 * Recreates the user for the login of the same name inside dbName, then grants roles by access
	 * level. Readonly takes precedence over isCommonDB.
	 */
	@Override
	public void grantDBUserPriviledge(DBServerInstance dbServer,
			String dbName, String username, String password, boolean readonly, boolean isCommonDB) throws SQLException {
		// create user on db
				CallableStatement cStmt = null;
				Connection dbConn = null;
				PreparedStatement preStmt = null;
				Statement stmt = null;
				ResultSet rs = null;
				try {
					try {
						dbConn = DBConnectionFactory.createConnection(
								dbServer, dbName, -1);
						// Auto-commit is off so the drop, create and role grants commit together,
						// and the rollback in the catch can undo any partial work.
						dbConn.setAutoCommit(false);
						
						preStmt = dbConn
								.prepareStatement("SELECT name FROM sys.database_principals WHERE name=?");
						preStmt.setString(1, username);
						rs = preStmt.executeQuery();
						stmt = dbConn.createStatement();
						if (rs.next()) {
							// An existing user is dropped first so CREATE USER does not fail on a
							// duplicate and the user starts with no old role memberships.
							stmt.executeUpdate("DROP USER [" + escapeIdentifier(username) + "]");
						}
						stmt.executeUpdate("CREATE USER [" + escapeIdentifier(username)
								+ "] FOR LOGIN [" + escapeIdentifier(username) + "]");
						// add role

						cStmt = dbConn
								.prepareCall("{call sp_addrolemember(?,?)}");
						// Readonly gives db_datareader plus db_denydatawriter. Otherwise a common
						// DB gives db_datareader plus db_datawriter, and any other database gives
						// db_owner.
						if(readonly){
							// add db_datareader role
							cStmt.setString("rolename", "db_datareader");
							cStmt.setString("membername", username);
							cStmt.addBatch();
							
							// add db_denydatawriter role
							cStmt.setString("rolename", "db_denydatawriter");
							cStmt.setString("membername", username);
							cStmt.addBatch();
						}else if(isCommonDB){
							// add db_datareader role
							cStmt.setString("rolename", "db_datareader");
							cStmt.setString("membername", username);
							cStmt.addBatch();
							
							// add db_datawriter role
							cStmt.setString("rolename", "db_datawriter");
							cStmt.setString("membername", username);
							cStmt.addBatch();
						}
						else {
							// add db_owner role
							cStmt.setString("rolename", "db_owner");
							cStmt.setString("membername", username);
							cStmt.addBatch();
						}
						// Runs the two queued sp_addrolemember calls, or the single db_owner call,
						// in one round trip.
						cStmt.executeBatch();
						dbConn.commit();
					} catch (SQLException e) {
						try {
							if (dbConn != null)
								dbConn.rollback();
						} catch (SQLException ie) {
							throw ie;
						}
						throw e;
					} catch (Exception e) {
							// Non-SQL failures are rethrown as SQLException. The new exception
							// keeps the original message and uses the original's cause as its own
							// cause.
							throw new SQLException(e.getMessage(), e.getCause());
					} 
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (stmt != null)
							stmt.close();
						if (preStmt != null)
							preStmt.close();
						if (cStmt != null)
							cStmt.close();
						if (dbConn != null)
							dbConn.close();
					} catch (SQLException e) {
						throw e;
					}

				}
	}

	/**
	 * Changes a login's password on the master database. If no such login exists, nothing is
	 * altered and the empty transaction is simply committed.
	 */
	@Override
	public void updateDBUserPassword(DBServerInstance dbServerInstance,
			String username, String password) throws SQLException {
		Connection conn = null;
		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			try {
				conn = DBConnectionFactory.createConnection(dbServerInstance,
						"master", -1);
				conn.setAutoCommit(false);

				preStmt = conn
						.prepareStatement("SELECT [name] FROM [sys].[sql_logins] WHERE [name]=?");
				conn.setAutoCommit(false);
				preStmt.setString(1, username);
				rs = preStmt.executeQuery();
				if (rs.next()) {
					stmt = conn.createStatement();
					// For example, the password o'k is written as 'o''k' so the quote cannot end
					// the literal early.
					stmt.executeUpdate("ALTER LOGIN [" + escapeIdentifier(username)
							+ "] WITH PASSWORD='" + escapeLiteral(password) + "'");
				}

				conn.commit();
			} catch (SQLException e) {
				try {
					if (conn != null)
						conn.rollback();
				} catch (SQLException sqle) {
					throw sqle;
				}
				throw e;
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e.getCause());
			}

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (preStmt != null) {
					preStmt.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException sqle) {
				throw sqle;
			}
		}
	}

	/**
	 * Disables the login instead of dropping it, so the login and its users remain and can be
	 * re-enabled later, as createDBUser does. The lookup runs on a connection to dbname.
	 */
	@Override
	public void deleteDBUser(DBServerInstance dbserver, String dbname,
			String dbUsername) throws SQLException {
		Statement stmt = null;
		Connection conn = null;
		PreparedStatement preStmt = null;
		ResultSet rs = null;
		try {
			try {
				conn = DBConnectionFactory.createConnection(dbserver, dbname,
						-1);
				conn.setAutoCommit(false);

				stmt = conn.createStatement();

				preStmt = conn
						.prepareStatement("SELECT name FROM sys.sql_logins WHERE name=?");
				preStmt.setString(1, dbUsername);
				rs = preStmt.executeQuery();
				if (rs.next()) {
					stmt.executeUpdate("ALTER LOGIN [" + escapeIdentifier(dbUsername)
							+ "] DISABLE");
				}
				conn.commit();
			} catch (Exception e) {
				try {
					if (conn != null)
						conn.rollback();
				} catch (SQLException sqle) {
					throw sqle;
				}
				// Every failure, including SQLException, is rolled back and then rethrown as a new
				// SQLException.
				throw new SQLException(e.getMessage(), e.getCause());
			}

		} finally {
			try {
				if (preStmt != null) {
					preStmt.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException sqle) {
				throw sqle;
			}

		}

	}

	/**
	 * Creates or updates a login on master and always ends by enabling it. This reverses a disable
	 * done by deleteDBUser.
	 */
	@Override
	public void createDBUser(DBServerInstance dbserver, String username,
			String password) throws SQLException {
		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		Connection dbConn = null;
		try {
			try {
				dbConn = DBConnectionFactory.createConnection(dbserver,
						"master", -1);
				dbConn.setAutoCommit(false);
				preStmt = dbConn
						.prepareStatement("SELECT name FROM sys.sql_logins WHERE name=?");
				preStmt.setString(1, username);
				rs = preStmt.executeQuery();
				String sql;
				stmt = dbConn.createStatement();
				// An existing login only gets its password reset. A new one is created with master
				// as its default database and with the password policy and expiration checks
				// turned off.
				if (rs.next()) {
					sql = "ALTER LOGIN [" + escapeIdentifier(username)
							+ "] WITH PASSWORD='" + escapeLiteral(password)
							+ "'";
				} else {
					sql = "CREATE LOGIN [" + escapeIdentifier(username)
							+ "] WITH PASSWORD='" + escapeLiteral(password)
							+ "', DEFAULT_DATABASE=[master], CHECK_POLICY=OFF, CHECK_EXPIRATION=OFF";
				}
				// The lookup statement is closed once its result has been read; the finally block
				// closes it again.
				preStmt.close();
				stmt.executeUpdate(sql);
				stmt.executeUpdate("ALTER LOGIN [" + escapeIdentifier(username)
						+ "] ENABLE");

				dbConn.commit();
			} catch (Exception e) {
					throw new SQLException(e.getMessage(), e.getCause());
			} 
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (preStmt != null) {
					preStmt.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (dbConn != null) {
					dbConn.close();
				}
			} catch (SQLException sqle) {
				throw sqle;
			}

		}

	}

	// escape a name used inside [ ] brackets
	private static String escapeIdentifier(String name) {
		return name == null ? null : name.replace("]", "]]");
	}

	// escape a value used inside ' ' quotes
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
