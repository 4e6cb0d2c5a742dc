/*
 * Returns the location string a company database reports, using a CompanyDBClient opened for the
 * call from the company's server and name and disconnected in finally; setCompanyDB must be called
 * first.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetLocationPL04 implements GetLocation
{
	private final Logger logger = LoggerFactory.getLogger(GetLocationPL04.class);
	private CompanyDB companyDB; 

	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
		this.companyDB = companyDB;
	}

	@Override
	public String getLocation()
	{
		logger.info("getLocation.");
		CompanyDBClient client = null;

		try
		{
			client = CompanyDBClientFactory.createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
			return client.getLocation();
		}
		catch (SQLException e)
		{
			logger.error("::GetLocationPL04::getLocation::::", e);
			// SQL failures become service error 522, so the caller always gets either a location
			// or an exception.
			throw new ODataServiceException(522);
		}
		finally
		{
			// A disconnect failure is only logged, so it never replaces the returned location or
			// the 522 error.
			if (null != client)
			{
				try
				{
					client.disconnect();
				}
				catch(SQLException e)
				{
				    logger.error("::GetLocationPL04::getLocation::::Client disconnect failed", e);
				}
			}
		}
	}
}
