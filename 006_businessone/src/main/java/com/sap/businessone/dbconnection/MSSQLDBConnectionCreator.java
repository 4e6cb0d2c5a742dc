/*
 * Opens SQL Server JDBC connections, using integrated security when the server is marked as
 * trusted and the stored user name and password otherwise. testConnection reuses createConnection
 * against the master database and turns any failure into false.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQLDBConnectionCreator implements DBConnectionCreator
{
	private final Logger logger = LoggerFactory.getLogger(MSSQLDBConnectionCreator.class);

	static
	{
		try
		{
			// A missing driver is ignored silently; connection attempts then fail in
			// getConnection.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void cleanupConnection(DBServerInstance dbserver)
	{
		//Do nothing for MS Sql db
	}

	@Override
	public Connection createConnection(DBServerInstance dbserver, String dbname, int timeout) throws SQLException
	{
		DriverManager.setLoginTimeout(timeout);
		Connection conn = null;
		if (dbserver.getIsTrustedConnection())
		{

			String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s; integratedSecurity=true;",
				DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);

			conn = DriverManager.getConnection(uri);
		}
		else
		{
			String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
			conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());
		}
		logger.info("Connect to DB Successfully!");

		return conn;
	}

	@Override
	public boolean testConnection(DBServerInstance dbserver, int timeout)
	{
		Connection conn = null;
		try
		{
			// master is a SQL Server system database, so the test does not depend on any
			// particular company database.
			conn = createConnection(dbserver, "master", timeout);
			conn.close();
			return true;
		}
		catch (Exception e)
		{
			// Failures are swallowed without logging.
			return false;
		}
	}
}
