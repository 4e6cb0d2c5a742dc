/*
 * Manages HANA database users for tenant schemas by building SQL text and running it over
 * connections from DBConnectionFactory. Each operation opens its own connection, turns autocommit
 * off, runs its statements and commits. On any exception it rolls back and rethrows a SQLException
 * that carries the original message and e's cause. User names go through quoteUser, and schema
 * names and passwords through escapeQuoted, so each one stays inside a single double-quoted token.
 * createDBUser and updateDBUserPassword connect to SYSTEM, while grantDBUserPriviledge and
 * deleteDBUser connect to the tenant schema.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.function.PALPermissionHandler;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HANADBUserOperation implements DBUserOperation {
	private final Logger logger = LoggerFactory
			.getLogger(HANADBUserOperation.class);

	/**
	 * Doubles embedded double quotes so the value stays inside a
	 * double-quoted SQL token.
	 */
	private static String escapeQuoted(String value) {
		// Example: ab"c becomes ab""c. A null value stays null, and string concatenation later
		// turns it into the text null.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Renders a user name as a double-quoted identifier, upper-cased the way
	 * HANA treats an unquoted name.
	 */
	private static String quoteUser(String name) {
		// Example: sales"x becomes "SALES""X". Locale.ROOT keeps the upper-casing the same
		// whatever the JVM's default locale is.
		return name == null ? null : "\"" + escapeQuoted(name.toUpperCase(Locale.ROOT)) + "\"";
	}

	@Override
	public void grantDBUserPriviledge(DBServerInstance dbServer, String dbName,
			String username, String password, boolean readonly,boolean isCommonDB)
			throws SQLException {
		Connection dbConn = null;
		Statement stmt = null;
		try {
			dbConn = DBConnectionFactory
					.createConnection(dbServer, dbName, -1);
			dbConn.setAutoCommit(false);
			String sql;
			// There are three grant levels: readonly gets EXECUTE and SELECT, a common DB gets
			// every write privilege except DROP, and any other schema also gets DROP.
			if (readonly) {
				sql = "GRANT EXECUTE, SELECT on SCHEMA \"" + escapeQuoted(dbName) + "\" to "
						+ quoteUser(username);
			} else if (isCommonDB) {
				/**
				 * common db should not has drop privilege
				 */
				sql = "GRANT ALTER,CREATE ANY, DEBUG, DELETE, EXECUTE, "
						+ "INDEX, INSERT, REFERENCES, SELECT,"
						+ " TRIGGER, UPDATE on SCHEMA \"" + escapeQuoted(dbName) + "\" to "
						+ quoteUser(username);
			} else {
				sql = "GRANT ALTER,CREATE ANY, DEBUG, DELETE, DROP, EXECUTE, "
						+ "INDEX, INSERT, REFERENCES, SELECT,"
						+ " TRIGGER, UPDATE on SCHEMA \"" + escapeQuoted(dbName) + "\" to "
						+ quoteUser(username);
			}

			// Appended to whichever grant was chosen, so the user can pass these schema privileges
			// on to others.
			sql += " WITH GRANT OPTION";

			stmt = dbConn.createStatement();
			stmt.executeUpdate(sql);

			// The first statement is closed before a second one is created, because the finally
			// block closes only the statement still held in stmt.
			JDBCUtils.close(stmt);

			stmt = dbConn.createStatement();

			// CATALOG READ is a system privilege rather than a schema one, so every branch grants
			// it.
			stmt.executeUpdate("GRANT CATALOG READ TO " + quoteUser(username));

			if (!isCommonDB) {
				PALPermissionHandler palHandler = new PALPermissionHandler();
				// Runs on the same uncommitted connection, so an exception from it reaches the
				// catch below, which rolls back the grants made above.
				palHandler.assignPALPermissions(dbConn, username);
			}

			dbConn.commit();

		} catch (Exception e) {
			try {
				if (dbConn != null) {
					dbConn.rollback();
				}
			} catch (SQLException ie) {
				// If the rollback itself fails, that error propagates instead of the wrapped
				// original; the finally block still closes the connection.
				throw ie;
			}
			throw new SQLException(e.getMessage(), e.getCause());

		} finally {
			JDBCUtils.close(dbConn, stmt);
		}

	}

	@Override
	public void updateDBUserPassword(DBServerInstance dbServer, String username,
			String password) throws SQLException {
		Statement stmt = null;
		Connection dbConn = null;
		try {
			dbConn = DBConnectionFactory.createConnection(dbServer,
					"SYSTEM", -1);

			dbConn.setAutoCommit(false);

			stmt = dbConn.createStatement();
			// Sets the new password and then turns off password lifetime so it does not expire;
			// both changes commit together.
			stmt.executeUpdate("ALTER USER " + quoteUser(username) + " PASSWORD \""
					+ escapeQuoted(password) + "\"");

			stmt.executeUpdate("ALTER USER " + quoteUser(username)
					+ " DISABLE PASSWORD LIFETIME");

			dbConn.commit();

		} catch (Exception e) {
			try {
				if (dbConn != null) {
					dbConn.rollback();
				}
			} catch (SQLException ie) {
				logger.warn("::HANADBUserOperation::updateDBUserPassword::dbServer:{}::rollback failed",
						dbServer == null ? "null" : dbServer.getName(), e);
			}
			throw new SQLException(e.getMessage(), e.getCause());

		} finally {
			JDBCUtils.close(dbConn, stmt);
		}
	}

	@Override
	public void deleteDBUser(DBServerInstance dbserver, String dbname,
			String dbUsername) throws SQLException {
		Statement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement preStmt = null;

		try {
			conn = DBConnectionFactory.createConnection(dbserver, dbname, -1);
			conn.setAutoCommit(false);

			stmt = conn.createStatement();
			preStmt = conn
					.prepareStatement("SELECT USER_NAME FROM PUBLIC.USERS WHERE USER_NAME=?");
			// The name is upper-cased to match how quoteUser writes it, because the lookup
			// compares USER_NAME exactly.
			preStmt.setString(1, dbUsername == null ? null : dbUsername.toUpperCase(Locale.ROOT));
			rs = preStmt.executeQuery();
			// Revokes only when the upper-cased name is found. Otherwise the commit runs with no
			// change.
			if (rs.next()) {
				stmt.executeUpdate("REVOKE ALTER,CREATE ANY, DEBUG, DELETE, "
						+ "DROP, EXECUTE, INDEX, INSERT, REFERENCES, SELECT,"
						+ " TRIGGER, UPDATE on SCHEMA \"" + escapeQuoted(dbname) + "\" FROM "
						+ quoteUser(dbUsername));
			}

			conn.commit();

		} catch (Exception e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException ie) {
				logger.warn("::HANADBUserOperation::updateDBUserPassword::dbServer:{};dbname:"
						+ dbname + ";dbUsername" + dbUsername
						+ "::rollback failed",
						dbserver == null ? "null" : dbserver.getName(), e);
			}
			throw new SQLException(e.getMessage(), e.getCause());

		} finally {
			JDBCUtils.close(conn, stmt, rs);
		}

	}

	@Override
	public void createDBUser(DBServerInstance dbserver, String username,
			String password) throws SQLException {
		PreparedStatement preStmt = null;
		Connection dbConn = null;
		ResultSet rs = null;
		Statement stmt = null;
		boolean userExist = false;

		try {
			dbConn = DBConnectionFactory
					.createConnection(dbserver, "SYSTEM", -1);
			dbConn.setAutoCommit(false);
			preStmt = dbConn
					.prepareStatement("SELECT USER_NAME FROM PUBLIC.USERS WHERE USER_NAME=?");
			preStmt.setString(1, username == null ? null : username.toUpperCase(Locale.ROOT));
			rs = preStmt.executeQuery();

			stmt = dbConn.createStatement();
			String sql;
			if (rs.next()) {

				// The first password set is the given one with 1 appended; the real password is
				// set later, after the user has connected once.
				sql = "ALTER USER " + quoteUser(username) + " PASSWORD \"" + escapeQuoted(password)
						+ "1\"";
				userExist = true;
			} else {
				sql = "CREATE USER " + quoteUser(username) + " PASSWORD \"" + escapeQuoted(password)
						+ "1\"";
			}
			stmt.executeUpdate(sql);

			stmt.executeUpdate("ALTER USER " + quoteUser(username)
					+ " DISABLE PASSWORD LIFETIME");

			// Only for an existing user: this clears failed logon attempts and reactivates the
			// user, so an earlier lockout or deactivation does not block the CONNECT below.
			if (userExist) {
				stmt.executeUpdate("ALTER USER " + quoteUser(username)
						+ " RESET CONNECT ATTEMPTS");
				stmt.executeUpdate("ALTER USER " + quoteUser(username) + " ACTIVATE");
			}

			// Switches the session to the new user with the temporary password; the next statement
			// then sets the final password from that user's own session.
			stmt.executeUpdate("CONNECT " + quoteUser(username) + " PASSWORD \""
					+ escapeQuoted(password) + "1\"");

			stmt.executeUpdate("ALTER USER " + quoteUser(username) + " PASSWORD \""
					+ escapeQuoted(password) + "\"");

			// Switches the session back to the server credentials before the commit.
			stmt.executeUpdate("CONNECT " + quoteUser(dbserver.getUserName())
					+ " PASSWORD \"" + escapeQuoted(dbserver.getPassword()) + "\"");

			dbConn.commit();

		} catch (Exception e) {
			try {
				if (dbConn != null) {
					dbConn.rollback();
				}
			} catch (SQLException ie) {
				logger.warn("::HANADBUserOperation::updateDBUserPassword::dbServer:{};username:"
						+ username + "::rollback failed",
						dbserver == null ? "null" : dbserver.getName(), e);
			}
			throw new SQLException(e.getMessage(), e.getCause());

		} finally {
			JDBCUtils.close(dbConn, stmt, rs);
		}
	}

}
