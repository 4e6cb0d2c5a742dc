/*
 * Opens a JDBC connection to a company database after checking that the company has a server
 * instance and that the server reports itself online. The public entry takes a CompanyDB and
 * passes its name and server to the private overload, which does the status check and the
 * connection call and turns any failure into a service error. The returned Connection is not
 * closed here, so the caller owns it.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CompanyDBOperationUtils implements ExternalDBOperation
{
	private static final Logger logger = LoggerFactory.getLogger(CompanyDBOperationUtils.class);

	public static Connection getDBConnection(CompanyDB companyDB)
	{
		// A company with no server instance fails with error 7100 naming the company, before any
		// status check.
		if (companyDB.getDbSvrInstance() == null)
		{
		    throw new ODataServiceException(7100, new Object[] { companyDB.getName() });
		}
		return getDBConnection(companyDB.getName(), companyDB.getDbSvrInstance());
	}

	private static Connection getDBConnection(String dbName, DBServerInstance dbServer)
	{
		// The status must equal Online ignoring case; a null status also fails this check and
		// yields error 814.
		if (!("Online".equalsIgnoreCase(dbServer.getStatus())))
		{
		    throw new ODataServiceException(814,
					new Object[] { dbServer.getName() });
		}

		try
		{
		    // Any failure here, checked or not, is logged with the database and server names and
		    // rethrown as error 806 naming the server.
		    return DBConnectionFactory.createConnection(dbServer, dbName, 0);
		}
		catch(Exception e)
		{
		    logger.error("::CompanyDBOperationUtils::getDBConnection::dbName:"+dbName+";dbServer:{}::createConnection failed",
                dbServer == null ? "null" : dbServer.getName(), e);
			throw new ODataServiceException(806, new Object[] { dbServer.getName() });
		}
	}   
}
