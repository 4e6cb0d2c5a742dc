/*
 * Opens a JDBC connection to a common database for the operation classes. It first checks that the
 * CommonDB has a server instance and that the server reports Online. Any failure is turned into an
 * ODataServiceException. The connection comes back with auto-commit off, so callers must commit or
 * roll back and then close it.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;

final class CommonDBOperationUtils implements ExternalDBOperation {
	public static Connection getDBConnection(CommonDB commonDB) {
		if (commonDB.getDbSvrInstance() == null) {
			throw new ODataServiceException(7100, "",
					new Object[] { commonDB.getName() });
		}
		return getDBConnection(commonDB.getName(), commonDB.getDbSvrInstance());
	}

	private static Connection getDBConnection(String dbName,
			DBServerInstance dbServer) {
		// The status check ignores case. Any status other than Online, including null, is rejected
		// with error 814 before a connection is attempted.
		if (!"Online".equalsIgnoreCase(dbServer.getStatus())) {
            throw new ODataServiceException(814, "", new Object[]{dbServer.getName()});
		}
		
		Connection conn = null;
		try {
			conn = DBConnectionFactory.createConnection(dbServer, dbName,
					DBConnectionFactory.DEFAULT_TIMEOUT);
			if (null == conn) {
				throw new ODataServiceException(806);
			}
			conn.setAutoCommit(false);
			return conn;
		} catch (ODataServiceException ode) {
			throw ode;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ODataServiceException(806);
		} 
	}
}
