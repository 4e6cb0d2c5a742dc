/*
 * Opens JDBC connections to a SQL Server instance with the Microsoft driver. A connection uses
 * either the stored login name and password or integrated Windows security for the account running
 * the process. Server names are first normalized by handlServerName so shorthand forms fit the
 * JDBC URL. Each connect call stores the new connection in dbConn, replacing any earlier one
 * without closing it, and returns it; closing is left to the caller.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.utils.NetworkUtils;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalDBConnection {

    private final Logger logger = LoggerFactory.getLogger(ExternalDBConnection.class);

    /**
     * Holds the most recent connection returned by a connect method; nothing in this class reads
     * or closes it.
     */
    private Connection dbConn = null;

    private String serverName;
    private String dbName;

    private String userName = null;
    private String userPwd = null;

    /**
     * define default connection timeout; 
     */
    private final int DEFAULT_CONN_TIMEOUT = 15;

    /**
     * constructor to use for Windows authentication
     * 
     * @param serverName - the name of the SQL Server instance to connect to
     * @param dbName - the initial database to connect to
     */
    public ExternalDBConnection(String serverName, String dbName) {
        super();
        this.serverName = serverName;
        this.dbName = dbName;
        this.userName = null;
        this.userPwd = null;
    }

    /**
     * constructor to use for SQL Server authentication
     * 
     * @param serverName - the name of the SQL Server instance to connect to
     * @param dbName - the initial database to connect to
     * @param userName - the user to connect as
     * @param userPwd - the user password
     */
    public ExternalDBConnection(String serverName, String dbName, String userName, String userPwd) {
        super();
        this.serverName = serverName;
        this.dbName = dbName;
        this.userName = userName;
        this.userPwd = userPwd;
    }

    /**
     * connect to db using SQL Server authentication.
     * 
     * @param connTimeout - the maximum time in seconds to wait for a database connection to be established. 
     * 				A value of zero specifies that the timeout is the default system timeout value. 
     * @return the DB connection associated with this instance if the connection is made successfully. 
     * @throws Exception
     */
    public Connection connectDB(int connTimeout) throws Exception {
    	logger.info("Begin connectDB...");
    	
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbURL = "jdbc:sqlserver://" + handlServerName(serverName) + ";DatabaseName=" + dbName;
        // Loads the driver class; a missing driver surfaces as ClassNotFoundException through the
        // throws Exception clause.
        Class.forName(driverName);
        // DriverManager.setLoginTimeout is a JVM-wide setting, so it also changes the timeout for
        // any other connection opened through DriverManager afterwards.
        DriverManager.setLoginTimeout(connTimeout);
        // With the Windows-authentication constructor both credentials are null here.
        dbConn = DriverManager.getConnection(dbURL, this.userName, this.userPwd);
        logger.info("Connect to DB Successfully!");
        
        return dbConn;
    }

    /**
     * connect to db using SQL Server authentication.
     * 
     * @return the DB connection associated with this instance if the connection is made successfully. 
     * @throws Exception
     */
    public Connection connectDB() throws Exception{
    	return connectDB(DEFAULT_CONN_TIMEOUT);
    }

    /**
     * try to connect to db using Windows authentication with the account running this process.
     * 
     * @param connTimeout
     * 					- the maximum time in seconds to wait for a database connection to be established. 
     * 					A value of zero specifies that the timeout is the default system timeout value. 
     * 
     * @return the DB connection associated with this instance if the connection is made successfully. 
     * @throws Exception
     */
    public Connection connectTrustedDB(int connTimeout) throws Exception{
    	logger.info("Begin connectTrustedDB...");

        // Normalizes the name, then passes it through NetworkUtils.getHostName before building the
        // URL; the credentials stored in this instance are not used.
        String tmpSrvName = NetworkUtils.getHostName(handlServerName(serverName));

        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        // integratedSecurity=true makes the driver authenticate as the operating-system account
        // running this process.
        String dbURL = "jdbc:sqlserver://" + tmpSrvName + ";DatabaseName=" + dbName + ";integratedSecurity=true";
        Class.forName(driverName);
        DriverManager.setLoginTimeout(connTimeout);
        dbConn = DriverManager.getConnection(dbURL);
        logger.info("Connect to DB Successfully!");
        
        return dbConn;
    }

    /**
     * try to connect to db using Windows authentication with the account running this process.
     * 
     * @return the DB connection associated with this instance if the connection is made successfully. 
     * @throws Exception
     */
    public Connection connectTrustedDB() throws Exception{
        return connectTrustedDB(DEFAULT_CONN_TIMEOUT);
    }

    /**
     * get the handled server name. e.g: if serverName is "." then return "localhost".
     * 
     * @param serverName : original server name
     * 
     * @return : handled server name
     */
    public static String handlServerName(String serverName) {

        if (serverName == null || serverName.isEmpty()) {
            return serverName;
        }

        // Rules apply in order: a lone dot becomes localhost, every comma becomes a colon, and
        // (local) becomes localhost. For example, (local),1433 becomes (local):1433 and then
        // localhost:1433, while a name with none of these is returned as is.
        String serverNewName = serverName;
        if (serverNewName.equals("."))
            serverNewName = "localhost";
        // SQL Server names put a comma before the port, while the JDBC URL expects a colon.
        if (serverNewName.contains(","))
            serverNewName = serverNewName.replace(',', ':');
        if (serverNewName.contains("(local)"))
            serverNewName = serverNewName.replace("(local)", "localhost");

        return serverNewName;
    }
}
