/*
 * Opens JDBC connections to a company database from its server instance record. The public method
 * checks that an instance is set, and the private one checks that the instance is online. It then
 * creates the connection with the factory's default timeout and turns auto-commit off, so callers
 * must commit or roll back themselves.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;

final class CompanyDBOperationUtils implements ExternalDBOperation {

	public static Connection getDBConnection(CompanyDB companyDB) {

		if (companyDB.getDbSvrInstance() == null) {
			throw new ODataServiceException(7100, "",
					new Object[] { companyDB.getName() });
		}

		return getDBConnection(companyDB.getName(),
				companyDB.getDbSvrInstance());

	}

	private static Connection getDBConnection(final String dbName,
			final DBServerInstance dbServer) {

		// The status comparison ignores case, so ONLINE passes; a null status fails and raises
		// error 814.
		if (!"Online".equalsIgnoreCase(dbServer.getStatus())) {
			throw new ODataServiceException(814, "",
					new Object[] { dbServer.getName() });
		}

		Connection conn = null;
		try {
			conn = DBConnectionFactory.createConnection(dbServer, dbName,
					DBConnectionFactory.DEFAULT_TIMEOUT);

			if (null == conn) {
				throw new ODataServiceException(806);
			}
			conn.setAutoCommit(false);

		} catch (ODataServiceException ode) {
			// Service exceptions pass through unchanged, including the 806 raised for a null
			// connection; any other failure becomes 806.
			throw ode;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ODataServiceException(806);
		}
		return conn;
	}

}
