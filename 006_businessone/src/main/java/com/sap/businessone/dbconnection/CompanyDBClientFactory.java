/*
 * Opens a connection to a company database and wraps it in the HANA or MSSQL company-database
 * client chosen by server type. The CompanyDB overload takes the server instance and database name
 * from the company and hands them to the second overload.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.SQLException;

public class CompanyDBClientFactory {

	/**
	 * @param companyDB
	 * @return CompanyDBClient
	 * @throws SQLException
	 */
	public static CompanyDBClient createCompanyDBClient(CompanyDB companyDB)
			throws SQLException {
		return createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
	}

	/**
	 * @param dbSvrSettings
	 * @param databaseName
	 * @return CompanyDBClient
	 * @throws SQLException
	 */
	public static CompanyDBClient createCompanyDBClient(
			DBServerInstance dbSvrSettings, String databaseName)
			throws SQLException {
		String serverType = dbSvrSettings.getServerType();
		ExternalDatabaseClient dbclient = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(serverType);
		dbclient.connect(dbSvrSettings, databaseName);
		// Server types are matched by prefix without regard to case; an unknown type throws
		// IllegalArgumentException after connect has already run.
		String upperCaseServerType = serverType.toUpperCase();
		if (upperCaseServerType.startsWith("HANA")) {
			return new CompanyDBClientHANAImpl(dbclient.getConnection());
		} else if (upperCaseServerType.startsWith("MSSQL")) {
			return new CompanyDBClientMSSQLImpl(dbclient.getConnection());
		} else {
			throw new IllegalArgumentException("Unkown server type: "
					+ serverType);
		}
	}

}
