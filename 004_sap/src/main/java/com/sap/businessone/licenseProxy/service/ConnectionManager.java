/*
 * Opens JDBC connections to a database, either from a DataSource registered through setDataSource
 * or, when none is set, from the URL and credentials held by PropertiesObject. The driver class is
 * loaded once when the class initializes. getConnection returns null when it cannot connect.
 * Callers return connections through releaseConnection, which closes them with JDBCUtil.
 */
package com.sap.businessone.licenseProxy.service;

import com.sap.businessone.dataconnection.PropertiesObject;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {
	private static final Log logger = LogFactory.getLogger(ConnectionManager.class);
	
	static {
		try {
			// Loading the driver class makes it known to DriverManager. A failure is only logged,
			// so later connection attempts fail and return null.
			Class.forName("com.sap.db.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			logger.error("Can not found driver class.", e);
		}
	}
	/**
	 * Static and shared by all callers; once set, every getConnection call uses it.
	 */
	private static DataSource targetDataSource;
	public static void setDataSource(DataSource ds)
	{
		targetDataSource = ds;
	}
	public static Connection getConnection(){
		// When a data source is set and its connection fails, null is returned with no fallback to
		// the properties.
		if(targetDataSource!=null )
		{
			return getConnection(targetDataSource);
		}
		PropertiesObject proObj = PropertiesObject.getInstance();
		String dbUser = PropertiesObject.getInstance().getIMCE_USER();
		String dbPwd = PropertiesObject.getInstance().getIMCE_PSSWORD();
		try{
			return DriverManager.getConnection(proObj.getIMCE_URL(),
					dbUser, dbPwd);
		}catch(Exception e)
		{
			logger.error("Failed on retrieving DB connection", e);
			logger.info("Retry to reload connectin properties from file");
			// Reloads the properties before a single retry; if the retry also fails, it is logged
			// and null is returned.
			proObj.reset();
			dbUser = PropertiesObject.getInstance().getIMCE_USER();
			dbPwd = PropertiesObject.getInstance().getIMCE_PSSWORD();
			try{
				return DriverManager.getConnection(proObj.getIMCE_URL(),
						dbUser, dbPwd);
			}catch(Exception e2)
			{
				logger.error("Second time failed on retrieving DB connection", e2);
			}
		}
		
		return null;
	}
	
	private static Connection getConnection(DataSource ds)
	{
		if(ds!=null)
		{
		  try {
			return DriverManager.getConnection(ds.toConnectionUrl(), ds.getUserName(),ds.getPassword());
		} catch (SQLException e) {
			logger.error("Failed on retrieving DB connection", e);
		}
		}
		return null;
	}
	public static void releaseConnection(Connection conn)
	{
		JDBCUtil.close(conn);
		
	}
}
