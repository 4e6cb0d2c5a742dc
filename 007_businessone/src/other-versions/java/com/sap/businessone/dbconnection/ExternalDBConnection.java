/*
 * Opens SQL Server JDBC connections to one server and database, using either SQL login credentials
 * or Windows integrated security. handlServerName normalizes the server name before the URL is
 * built. Each connect call overwrites the stored dbConn with its new connection. The no-argument
 * connect methods use a 15-second login timeout.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.utils.FuncUtil;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Create a separate connection to MSSQL DB
 */
public class ExternalDBConnection {
	
	private final Logger logger = LoggerFactory.getLogger(ExternalDBConnection.class);
	
	/**
	 * Holds the connection from the latest connect call.
	 */
	private Connection dbConn;
	
	private String serverName;
	private String dbName;
	private	String userName;
	private String userPwd;
	
	private final int DEFAULT_CONN_TIMEOUT= 15;
	
	public ExternalDBConnection(String serverName, String dbName ){
		
		this.serverName = serverName;
		this.dbName = dbName;
		// Credentials stay null, which suits connectTrustedDB; connectDB would pass a null user
		// and password to the driver.
		this.userName = null;
		this.userPwd = null;
	}
	
	public ExternalDBConnection (String serverName,  String dbName, String userName, String userPwd ){
		
		this.serverName = serverName;
		this.dbName = dbName;
		this.userName = userName;
		this.userPwd = userPwd;	
	}
	
    public Connection connectDB( int connTimeout ) throws Exception{

        logger.info("Begin connectDB...");

        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbURL = "jdbc:sqlserver://" + handlServerName(this.serverName) + ";DatabaseName=" + this.dbName;

        Class.forName(driverName);
        // The DriverManager login timeout applies to the whole JVM, so it also affects other
        // connections opened afterwards.
        DriverManager.setLoginTimeout(connTimeout);
        dbConn = DriverManager.getConnection(dbURL, this.userName, this.userPwd); 
	        
        logger.info("Connect to DB Successfully!");
        return dbConn;
     }
	 
    public Connection connectDB() throws Exception{
    	return this.connectDB(DEFAULT_CONN_TIMEOUT);
    }
    
    public Connection connectTrustedDB( int connTimeout) throws Exception{
    	
        logger.info("Begin connectTrustedDB...");

        String tmpSrvName = FuncUtil.getHostName(handlServerName(this.serverName));
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        // integratedSecurity=true authenticates as the running Windows account, so no user or
        // password is sent.
        String dbURL = "jdbc:sqlserver://" + tmpSrvName + ";DatabaseName=" + this.dbName + ";integratedSecurity=true";

        Class.forName(driverName);
        DriverManager.setLoginTimeout(connTimeout);
        dbConn = DriverManager.getConnection(dbURL); 
        logger.info("Connect to DB Successfully!");
        return dbConn;
    }
    
    public Connection connectTrustedDB() throws Exception{
        return this.connectTrustedDB( DEFAULT_CONN_TIMEOUT);
    }
    
    /**
     * Applies the same rewrites as DBConnectionFactory.normalizeHostname: an exact "." becomes
     * localhost, commas become colons, and "(local)" becomes localhost.
     */
    public static String handlServerName(String serverName) {
		
    	String serverNewName = serverName;
    	
		if(serverNewName.equals(".")){
			serverNewName = "localhost";
		}
		if(serverNewName.contains(",")){
			serverNewName = serverNewName.replace(',', ':');
		}
		
		if(serverNewName.contains("(local)")){
			serverNewName = serverNewName.replace("(local)", "localhost");
		}
		
		return serverNewName;
    }
}
