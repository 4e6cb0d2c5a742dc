/*
 * Opens SQL Server connections for a DBServerInstance, using integrated security when the instance
 * is marked trusted and its stored credentials otherwise. Reachability is checked by connecting to
 * the master database.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQLDBConnectionCreator implements DBConnectionCreator{
	private final Logger logger = LoggerFactory.getLogger(MSSQLDBConnectionCreator.class);
	@Override
	public Connection createConnection(DBServerInstance dbserver, String dbname, int timeout) throws SQLException{
		
		try {
			// If the driver class cannot be loaded, the failure is logged and null is returned
			// instead of an exception being thrown.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} catch(Exception e) {
			logger.info(e.getMessage());
			return null;
		}
		DriverManager.setLoginTimeout(timeout);

		Connection conn = null;
		if (dbserver.getIsTrustedConnection()) {
			// The host part comes from normalizeHostname, so a name like "(local),1433" becomes
			// localhost:1433.
			String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s; integratedSecurity=true;", DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
			conn = DriverManager.getConnection(uri);
		} else {
			String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
			conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());
		}
		logger.info("Connect to DB Successfully!");
		return conn;
	  }

	/*
	 *  Test the connection against the master database
	 */
	@Override
	public boolean testConnection(DBServerInstance dbserver, int timeout) {
		
		Connection conn = null;
		
		try{
			conn = createConnection(dbserver, "master", timeout);
			// The test connection is closed at once. A null from createConnection makes close
			// throw, so the test reports false.
			conn.close();
		}catch(Exception e){
			return false;
		}
		return true;
	}

}
