/*
 * Opens JDBC connections to a HANA server described by a DBServerInstance, logging in with that
 * server's user name and password. testConnection checks reachability by opening and then closing
 * a connection to the SYSTEM schema through createConnection, turning its null result or any
 * exception into false.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaDBConnectionCreator implements DBConnectionCreator{
	private final Logger logger = LoggerFactory.getLogger(HanaDBConnectionCreator.class);
	@Override
	public Connection createConnection(DBServerInstance dbserver, String dbname, int timeout) throws SQLException {
		
		// If the driver class cannot be loaded, this returns null instead of throwing.
		try {
			Class.forName("com.sap.db.jdbc.Driver");
		} catch(Exception e) {
			logger.info(e.getMessage());
			return null;
		}
		// The login timeout is set on DriverManager itself, so the value also applies to later
		// DriverManager connections in the same process.
		DriverManager.setLoginTimeout(timeout);

		Connection conn = null;
		// The schema name goes inside double quotes, so dbname SBODEMO gives
		// currentschema="SBODEMO".
		String uri = String.format("jdbc:sap://%s?reconnect=on&currentschema=\"%s\"", DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
		conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());
		
		logger.info("Connect to DB Successfully!");
		return conn;
	}

	@Override
	public boolean testConnection(DBServerInstance dbserver, int timeout) {
		
		// A failure to open the connection, or to close it, gives false.
		Connection conn = null;
		
		try{
			//Use SYSTEM db
			conn = createConnection(dbserver, "SYSTEM", timeout);
			if (conn == null)
				return false;
		}catch(Exception e){
			return false;
		}finally {
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
					// This return means that a connection which opened but then failed to close is
					// still reported as a failed test.
					return false;
				}
		}
		return true;
	}

}
