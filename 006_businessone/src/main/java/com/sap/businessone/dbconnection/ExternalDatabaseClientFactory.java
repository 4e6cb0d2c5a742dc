/*
 * Picks the client implementation by the prefix of an upper-cased server type, passing each the
 * same default timeout of 15.
 */
package com.sap.businessone.dbconnection;

/**
 * The factory of external database client
 */
public class ExternalDatabaseClientFactory {

	private static final int DEFAULT_CONN_TIMEOUT = 15;

	public static ExternalDatabaseClient createExternalDatabaseClient(String serverType) {

		// Matching is case-insensitive and by prefix, so hana2 and MSSQL2016 both match; a null
		// type throws NullPointerException.
		String upperCaseServerType = serverType.toUpperCase();

		if(upperCaseServerType.startsWith("HANA")){
			return new ExternalDBClientHANAImpl(DEFAULT_CONN_TIMEOUT);
		}else if(upperCaseServerType.startsWith("MSSQL")){
			return new ExternalDBClientMSSQLImpl(DEFAULT_CONN_TIMEOUT);
		}else {
			throw new IllegalArgumentException("Unkown server type: " + serverType);
		}
	}
}
