/*
 * Defines the operations a per-engine database client offers: connecting to a named or system
 * database, reading the server version and type, and creating, checking and removing logins. It
 * also covers granting or revoking read-write or read-only access, and checking, deleting or
 * switching the user mode of a schema. In the HANA and SQL Server clients shown, a schema argument
 * means a HANA schema or a SQL Server database respectively. All methods report database errors as
 * SQLException.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.SQLException;

public interface ExternalDatabaseClient {
	/**
	 * Connect external database with specific database name
	 * @param dbServerInstance
	 * @param dbName
	 * @return true or false for the connection result
	 */
	public boolean connect(DBServerInstance dbServerInstance, String dbName) throws SQLException;

	/**
	 * Connect external system database
	 * @param dbServerInstance
	 * @return true or false for the connection result
	 */
	public boolean connectToSystemSchema(DBServerInstance dbServerInstance)throws SQLException;

	/**
	 * Get the server version of the connected database
	 * @return the server version
	 */
	public String getServerVersion() throws SQLException;
	
	/**
	 * Get the specific external server type according to the server version
	 * @param version
	 * @return external server type
	 */
	public String getServerType(String version)throws SQLException;

	/**
	 * Disconnect from the external database
	 */
	public void disconnect()throws SQLException;

	/**
	 * create DB login and enable login to login from external database
	 * 
	 * @param username
	 * @param password
	 * @throws SQLException
	 */
	public void createDbLogin(String username, String password)
			throws SQLException;
	
	/**
	 * Returns whether the login must change its password or has an expired one. HANA reads
	 * PASSWORD_CHANGE_NEEDED, while SQL Server combines IsExpired and IsMustChange. Both
	 * implementations throw SQLException, not false, when the login does not exist.
	 */
	public boolean isDbLoginPasswordChangeNeeded(String username)
	throws SQLException;
	
	/**
	 * grant DB login with RW access on the schema
	 * 
	 * @param username
	 * @param schema
	 * @throws SQLException
	 */
	public void grantRWAccessOnSchema(String username, String schema)
			throws SQLException;
	
	/**
	 * grant DB login with Read Only access on the schema
	 * 
	 * @param username
	 * @param schema
	 * @throws SQLException
	 */
	public void grantROAccessOnSchema(String username, String schema)
			throws SQLException;
	
	/**
	 * revoke DB login with specific schema access
	 * 
	 * @param username
	 * @param schema
	 * @throws SQLException
	 */
	public void revokeAccessOnSchema(String username, String schema)
			throws SQLException;
	
	/**
	 * Verify if the DB login with name existing
	 * 
	 * @param username
	 * @return true or false
	 * @throws SQLException
	 */
	public boolean isDbLoginExisting(String username) throws SQLException;
	
	/**
	 * remove the DB login with the name of parameter
	 * 
	 * @param username
	 * @throws SQLException
	 */
	public void removeDbLogin(String username) throws SQLException;	

	/**
	 * Verify if schema with schema name existing
	 * 
	 * @param schemaName
	 * @return true or false
	 * @throws SQLException
	 */
	public boolean schemaExists(String schemaName) throws SQLException;
	
	/**
	 * Delete schema with schema name
	 * 
	 * @param schemaName
	 * @throws SQLException
	 */
	public void deleteSchema(String schemaName) throws SQLException;

	/**
	 * Set single user for the database
	 *
	 * @param schemaName
	 * @throws SQLException
	 */
	public void setSingleUser(String schemaName) throws SQLException;

	/**
	 * Enable multi user for the database
	 *
	 * @param schemaName
	 * @throws SQLException
	 */
	public void setMultiUser(String schemaName) throws SQLException;

    /**
     * Neither implementation shown declares this method, so both inherit it from their common base
     * class.
     */
    Connection getConnection();

}
