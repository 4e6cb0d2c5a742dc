/*
 * Contract for per-database-type connection makers: open a JDBC connection within a timeout, or
 * report reachability as a boolean.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnectionCreator {
	Connection createConnection(DBServerInstance dbserver, String dbname, int timeout) throws SQLException;

	boolean testConnection(DBServerInstance dbserver, int timeout);
}
