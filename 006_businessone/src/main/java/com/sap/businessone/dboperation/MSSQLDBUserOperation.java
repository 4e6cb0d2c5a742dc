/*
 * Manages SQL Server logins and database users through SQL text and stored procedure calls over
 * DBConnectionFactory connections. Logins live in master: createDBUser creates or updates one,
 * updateDBUserPassword changes its password and deleteDBUser disables it. grantDBUserPriviledge
 * maps a login into a given database as a user and assigns its roles. Each method runs with
 * autocommit off, commits at the end, and on SQLException rolls back through JDBCUtils and
 * rethrows the same exception. Names go into [brackets] through escapeIdentifier and passwords
 * into quoted literals through escapeLiteral, while lookups bind the name as a parameter.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLDBUserOperation implements DBUserOperation {

	/**
	 * Escapes a name for use inside [brackets].
	 */
	private static String escapeIdentifier(String name) {
		// Example: ab]c becomes ab]]c, so a closing bracket in the name cannot end the identifier
		// early.
		return name == null ? null : name.replace("]", "]]");
	}

	/**
	 * Escapes a value for use inside a single-quoted string literal.
	 */
	private static String escapeLiteral(String value) {
		// Example: it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void grantDBUserPriviledge(DBServerInstance dbServer, String dbName,
			String username, String password, boolean readonly,boolean isCommonDB)
			throws SQLException {
		CallableStatement cStmt = null;
		Connection dbConn = null;
		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			dbConn = DBConnectionFactory
					.createConnection(dbServer, dbName, -1);
			dbConn.setAutoCommit(false);

			preStmt = dbConn
					.prepareStatement("SELECT name FROM sys.database_principals WHERE name=?");
			preStmt.setString(1, username);
			rs = preStmt.executeQuery();
			stmt = dbConn.createStatement();

			// An existing database user with this name is dropped and recreated, so the roles
			// assigned below replace its old memberships instead of adding to them.
			if (rs.next()) {
				// drop user if exist
				stmt.executeUpdate("DROP USER [" + escapeIdentifier(username) + "]");

			}

			// Needs a server login with the same name, which createDBUser makes; without one this
			// statement fails and the transaction rolls back.
			stmt.executeUpdate("CREATE USER [" + escapeIdentifier(username) + "] FOR LOGIN ["
					+ escapeIdentifier(username) + "]");

			// One call is reused: each pair of setString calls plus addBatch queues one role
			// membership, and executeBatch runs them all together.
			cStmt = dbConn.prepareCall("{call sp_addrolemember(?,?)}");

			// readonly gets the read role plus the deny-write role, a common DB gets the read and
			// write roles, and any other database gets full db_owner.
			if (readonly) {
				cStmt.setString("rolename", "db_datareader");
				cStmt.setString("membername", username);
				cStmt.addBatch();
				cStmt.setString("rolename", "db_denydatawriter");
				cStmt.setString("membername", username);
				cStmt.addBatch();
			} else if(isCommonDB){
				cStmt.setString("rolename", "db_datareader");
				cStmt.setString("membername", username);
				cStmt.addBatch();
				cStmt.setString("rolename", "db_datawriter");
				cStmt.setString("membername", username);
				cStmt.addBatch();
			}else {
				cStmt.setString("rolename", "db_owner");
				cStmt.setString("membername", username);
				cStmt.addBatch();
			}

			cStmt.executeBatch();
			dbConn.commit();

		} catch (SQLException e) {
			JDBCUtils.rollback(dbConn);
			throw e;

		} finally {
			JDBCUtils.close(preStmt, rs);
			JDBCUtils.close(stmt);
			JDBCUtils.close(cStmt);
			JDBCUtils.close(dbConn);
		}

	}

	@Override
	public void updateDBUserPassword(DBServerInstance dbServerInstance,
			String username, String password) throws SQLException {
		Connection conn = null;
		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBConnectionFactory.createConnection(dbServerInstance,
					"master", -1);
			conn.setAutoCommit(false);

			preStmt = conn
					.prepareStatement("SELECT [name] FROM [sys].[sql_logins] WHERE [name]=?");
			conn.setAutoCommit(false);
			preStmt.setString(1, username);
			rs = preStmt.executeQuery();
			// A missing login is not an error; the commit then runs with no change.
			if (rs.next()) {

				stmt = conn.createStatement();
				stmt.executeUpdate("ALTER LOGIN [" + escapeIdentifier(username)
						+ "] WITH PASSWORD='" + escapeLiteral(password) + "'");
			}

			conn.commit();

		} catch (SQLException e) {
			JDBCUtils.rollback(conn);
			throw e;

		} finally {
			JDBCUtils.close(preStmt, rs);
			JDBCUtils.close(stmt);
			JDBCUtils.close(conn);
		}
	}

	@Override
	public void deleteDBUser(DBServerInstance dbserver, String dbname,
			String dbUsername) throws SQLException {
		Statement stmt = null;
		Connection conn = null;
		PreparedStatement preStmt = null;
		ResultSet rs = null;

		try {
			conn = DBConnectionFactory.createConnection(dbserver, dbname, -1);
			conn.setAutoCommit(false);

			stmt = conn.createStatement();
			preStmt = conn
					.prepareStatement("SELECT name FROM sys.sql_logins WHERE name=?");
			preStmt.setString(1, dbUsername);
			rs = preStmt.executeQuery();

			// The login is disabled, not dropped, so createDBUser can later reset its password and
			// enable it again.
			if (rs.next()) {
				stmt.executeUpdate("ALTER LOGIN [" + escapeIdentifier(dbUsername) + "] DISABLE");
			}
			conn.commit();

		} catch (SQLException e) {
			JDBCUtils.rollback(conn);
			throw e;

		} finally {
			JDBCUtils.close(preStmt, rs);
			JDBCUtils.close(stmt);
			JDBCUtils.close(conn);
		}

	}

	@Override
	public void createDBUser(DBServerInstance dbserver, String username,
			String password) throws SQLException {

		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		Connection dbConn = null;

		try {
			dbConn = DBConnectionFactory
					.createConnection(dbserver, "master", -1);
			dbConn.setAutoCommit(false);
			
			preStmt = dbConn.prepareStatement("SELECT name FROM sys.sql_logins WHERE name=?");
			preStmt.setString(1, username);
			rs = preStmt.executeQuery();
			
			stmt = dbConn.createStatement();
			
			String sql;
			
			if (rs.next()){
				sql = "ALTER LOGIN ["+ escapeIdentifier(username) + "] WITH PASSWORD='"
						+ escapeLiteral(password) + "'";
			}else {
				// New logins default to master and skip the password policy and expiration checks.
				sql = "CREATE LOGIN ["
						+ escapeIdentifier(username)
						+ "] WITH PASSWORD='"
						+ escapeLiteral(password)
						+ "', DEFAULT_DATABASE=[master], "
						+ "CHECK_POLICY=OFF, CHECK_EXPIRATION=OFF";
			}

			// The lookup statement is closed before the DDL runs; the finally block closes it
			// again.
			preStmt.close();
			
			stmt.executeUpdate(sql);

			// Runs in both branches, so an existing login that deleteDBUser disabled becomes
			// usable again.
			stmt.executeUpdate("ALTER LOGIN [" + escapeIdentifier(username) + "] ENABLE");

			dbConn.commit();

		} catch (SQLException e) {
			JDBCUtils.rollback(dbConn);
			throw e;

		} finally {
			JDBCUtils.close(preStmt, rs);
			JDBCUtils.close(stmt);
			JDBCUtils.close(dbConn);
		}
	}

}
