package com.sap.businessone.dboperation;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.SQLException;

/**
 * DBUserOperation provides interfaces to operate DB users of a DB server:
 * creating users, granting privileges on a schema, updating passwords and revoking access.
 */
public interface DBUserOperation {

	/**
	 * Creates the user on the server, or updates it if it already exists.
	 */
	public void createDBUser(DBServerInstance dbServer, String username, String password) throws SQLException;

	/**
	 * readonly selects a reduced rights set. Otherwise isCommonDB chooses between the common-DB
	 * and the company-DB rights.
	 */
	public void grantDBUserPriviledge(DBServerInstance dbServer, String dbName, String username,
			String password, boolean readonly, boolean isCommonDB) throws SQLException;
	
	public void updateDBUserPassword(DBServerInstance dbServer, String username, String password)
			throws SQLException;
	
	/**
	 * dbName is the schema whose access is revoked from dbUsername.
	 */
	public void deleteDBUser(DBServerInstance dbServer, String dbName, String dbUsername)
			throws SQLException;
}
