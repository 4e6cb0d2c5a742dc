/*
 * Implements DBUserOperation for HANA. Each method opens a connection through DBConnectionFactory,
 * turns autocommit off, runs its statements and commits. On failure it rolls back, rethrows as
 * SQLException and closes its resources in finally. User names go into SQL only after
 * simpleIdentifier accepts them, while schema names and passwords pass through quoted. Granting
 * rights on a non-common database also assigns PAL permissions through PALPermissionService.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.function.PALPermissionService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

public class HANADBUserOperation implements DBUserOperation {
	
	/**
	 * DBOperationFactory builds this class with new, so this field can still be null when a grant
	 * runs, and grantDBUserPriviledge then creates the service itself.
	 */
	@Autowired
	private PALPermissionService palPermService;	

	@Override
	public void grantDBUserPriviledge(DBServerInstance dbServer, String dbName, String username,
			String password, boolean readonly, boolean isCommonDB) throws SQLException {
		Connection dbConn = null;
		Statement stmt = null;
		try {
			dbConn = DBConnectionFactory.createConnection(dbServer, dbName, -1);
			dbConn.setAutoCommit(false);
			String sql;
			// Read-only users get only EXECUTE and SELECT. Writable users get the full set, except
			// that the common database leaves out DROP.
			if (readonly) {
				sql = "GRANT EXECUTE, SELECT on SCHEMA " + quoted(dbName)
						+ " to " + simpleIdentifier(username);
			} else {
				if(isCommonDB) {
					sql = "GRANT ALTER,CREATE ANY, DEBUG, DELETE, EXECUTE, INDEX, INSERT, REFERENCES, SELECT, TRIGGER, UPDATE on SCHEMA " + quoted(dbName)
							+ " to " + simpleIdentifier(username);
				} else {
					sql = "GRANT ALTER,CREATE ANY, DEBUG, DELETE, DROP, EXECUTE, INDEX, INSERT, REFERENCES, SELECT, TRIGGER, UPDATE on SCHEMA " + quoted(dbName)
							+ " to " + simpleIdentifier(username);
				}
			}

			// Appended in all three cases, so the grantee can pass these privileges on.
			sql = sql + " WITH GRANT OPTION";

			stmt = dbConn.createStatement();
			stmt.executeUpdate(sql);
			dbConn.commit();
			
			// The PAL step runs only after the grant has been committed, and only for non-common
			// databases.
			if(!isCommonDB) {
				if(palPermService == null) {
					palPermService = new PALPermissionService();
				}
				
				palPermService.assignPALPermissions(dbServer, username);
			}
		} catch (SQLException e) {
			JDBCUtils.rollback(dbConn);
			throw new SQLException(e.getMessage(), e.getCause());
		} finally {
			JDBCUtils.close(dbConn, stmt, null);
		}
	}

	@Override
	public void updateDBUserPassword(DBServerInstance dbServer,
			String username, String password) throws SQLException {
		Statement stmt = null;
		Connection dbConn = null;
		try {
			// Password changes always go through the SYSTEM database, whatever schema the user
			// works in.
			dbConn = DBConnectionFactory.createConnection(dbServer, "SYSTEM", -1);
			dbConn.setAutoCommit(false);
			stmt = dbConn.createStatement();
			stmt.executeUpdate("ALTER USER " + simpleIdentifier(username) + " PASSWORD "
					+ quoted(password));
			stmt.executeUpdate("ALTER USER " + simpleIdentifier(username) + " DISABLE PASSWORD LIFETIME");
			dbConn.commit();
		} catch (Exception e) {
			JDBCUtils.rollback(dbConn);
			throw new SQLException(e.getMessage(), e.getCause());
		} finally {
			JDBCUtils.close(dbConn, stmt, null);
		}
	}
	
	@Override
	public void deleteDBUser(DBServerInstance dbserver, String dbname, String dbUsername) throws SQLException {
		Statement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement preStmt = null;
		try {
			conn = DBConnectionFactory.createConnection(dbserver, dbname, -1);
			conn.setAutoCommit(false);
			stmt = conn.createStatement();

			preStmt = conn.prepareStatement("SELECT USER_NAME FROM PUBLIC.USERS WHERE USER_NAME=?");
			// The lookup is uppercased because simpleIdentifier leaves names unquoted and HANA
			// stores unquoted identifiers in uppercase, so b1user matches B1USER. Locale.ROOT
			// keeps the case mapping the same on every platform default locale.
			preStmt.setString(1, dbUsername == null ? null : dbUsername.toUpperCase(Locale.ROOT));
			rs = preStmt.executeQuery();
			
			// The revoke runs only if the user exists. Otherwise the method commits an empty
			// transaction and returns without error.
			if(rs.next()){
				stmt.executeUpdate("REVOKE ALTER,CREATE ANY, DEBUG, DELETE, DROP, EXECUTE, INDEX, INSERT, REFERENCES, SELECT, TRIGGER, UPDATE on SCHEMA " + quoted(dbname)
						+ " FROM " + simpleIdentifier(dbUsername));
			}
			
			conn.commit();
		} catch (Exception e) {
			JDBCUtils.rollback(conn);
			throw new SQLException(e.getMessage(), e.getCause());
		} finally {
			// preStmt is closed on its own because the three-argument close takes only one
			// statement.
			JDBCUtils.close(preStmt);
			JDBCUtils.close(conn, stmt, rs);
		}
	}

	@Override
	public void createDBUser(DBServerInstance dbserver, String username, String password) throws SQLException {
		PreparedStatement preStmt = null;
		Connection dbConn = null;
		ResultSet rs = null;
		Statement stmt = null;
		String sql = null;
		try {
			dbConn = DBConnectionFactory.createConnection(dbserver, "SYSTEM", -1);
			dbConn.setAutoCommit(false);

			preStmt = dbConn.prepareStatement("SELECT USER_NAME FROM PUBLIC.USERS WHERE USER_NAME=?");
			preStmt.setString(1, username == null ? null : username.toUpperCase(Locale.ROOT));
			rs = preStmt.executeQuery();
			
			stmt = dbConn.createStatement();
			
			String user = simpleIdentifier(username);
			// Whether the user exists decides between ALTER and CREATE. Either way the password is
			// first set to a temporary value, the requested password with 1 appended, so Secret
			// becomes Secret1.
			if (rs.next()) {
				sql = "ALTER USER " + user + " PASSWORD " + quoted(password + "1");
			} else {
				sql = "CREATE USER " + user + " PASSWORD " + quoted(password + "1");
			}
			stmt.executeUpdate(sql); // If the user does not exist, the statement will create the user. If it does exist, the statement will modify the user. 
			stmt.executeUpdate("ALTER USER " + user + " DISABLE PASSWORD LIFETIME"); // Disable auto expire
			// The session logs in as the new user with the temporary password, so the following
			// ALTER changes the password as that user itself.
			stmt.executeUpdate("CONNECT " + user + " PASSWORD " + quoted(password + "1"));
			stmt.executeUpdate("ALTER USER " + user + " PASSWORD " + quoted(password)); // change the password from the initial temp one to the requested one
			// Reconnects as the server's own account before commit, so the session ends under the
			// administrator login it was opened with.
			stmt.executeUpdate("CONNECT " + simpleIdentifier(dbserver.getUserName()) + " PASSWORD " + quoted(dbserver.getPassword()));
			dbConn.commit();
		} catch (Exception e) {
			JDBCUtils.rollback(dbConn);
			throw new SQLException(e.getMessage(), e.getCause());
		} finally {
			JDBCUtils.close(dbConn, stmt, null);
		}
	}

	/**
	 * Accepts a letter or underscore followed by letters, digits, _, $ or #. For example, B1_ADMIN
	 * passes, while my-user or a null name throws before any SQL is built.
	 */
	private static String simpleIdentifier(String name) throws SQLException {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
			throw new SQLException("Invalid user name: " + name);
		}
		return name;
	}

	/**
	 * Wraps the value in double quotes and doubles any embedded quote, so a"b becomes "a""b". A
	 * null value becomes the quoted text "null" because of String.valueOf.
	 */
	private static String quoted(String value) {
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
}
