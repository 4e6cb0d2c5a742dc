/*
 * Tests whether a SQL Server JDBC URL and its credentials can open a connection. It returns false
 * when the driver class is missing or connecting throws, and otherwise true after closing the
 * connection. Because the method is static and synchronized, checks run one at a time.
 */
package com.sap.businessone.sld.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection {

	public static synchronized Boolean isConnectDB(String url ,String user,String password){
		Boolean b = false;
		String driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		try{
			Class.forName(driver);
		}catch(ClassNotFoundException e){
			return false;
		}
		Connection con;
		try {
			con = DriverManager.getConnection(url, user, password);
			if(con!= null){
				b = true;
				// only the connectivity is checked, so release the connection
				try {
					con.close();
				} catch (SQLException ignored) {
				}
			}
		} catch (SQLException e) {
			return false;
		}
		return b;
	}
	
}
