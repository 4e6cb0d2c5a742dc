/*
 * Reads the version string stored in a company database through a client opened for the call and
 * always disconnected afterwards; setCompanyDB must run first.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RetrieveVersionPL04 implements RetrieveVersion
{
	private final Logger logger = LoggerFactory.getLogger(RetrieveVersionPL04.class);
	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
		this.companyDB = companyDB;
	}
	
	@Override
	public String retrieveVersion()
	{
		CompanyDBClient client = null;

		try
		{
			client = CompanyDBClientFactory.createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
			return client.retrieveVersion();
		}
		catch (SQLException e)
		{
		    logger.error("::RetrieveVersionPL04::retrieveVersion::::", e);
			// SQL failures surface as service error 2109 instead of a null version.
			throw new ODataServiceException(2109);
		}
		finally
		{
			// Disconnect errors are logged only, so they never hide the version or the 2109 error.
			if (null != client)
			{
				try
				{
					client.disconnect();
				}
				catch(SQLException e)
				{
				    logger.error("::RetrieveVersionPL04::retrieveVersion::::Client disconnect failed", e);
				}
			}
		}
	}
}
