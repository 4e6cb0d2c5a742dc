/*
 * Connects to a common database through the external client for the server type and wraps that
 * JDBC connection in the HANA or MSSQL common-database client. The type is matched by prefix
 * without regard to case, so "hana..." selects HANA. Any other type throws
 * IllegalArgumentException after connect has already run.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.SQLException;

public class CommonDBClientFactory {
	
	public static CommonDBClient createCommonDBClient(DBServerInstance dbServer, String databaseName)
			throws SQLException {
		String serverType = dbServer.getServerType();
		ExternalDatabaseClient dbclient = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(serverType);
		dbclient.connect(dbServer, databaseName);
		String upperCaseServerType = serverType.toUpperCase();
		if (upperCaseServerType.startsWith("HANA")) {
			return new CommonDBClientHANAImpl(dbclient.getConnection());
		} else if (upperCaseServerType.startsWith("MSSQL")) {
			return new CommonDBClientMSSQLImpl(dbclient.getConnection());
		} else {
			throw new IllegalArgumentException("Unkown server type: "
					+ serverType);
		}
	}
	
}
