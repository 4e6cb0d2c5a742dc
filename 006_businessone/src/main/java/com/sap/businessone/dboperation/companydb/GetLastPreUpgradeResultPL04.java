/*
 * Reads the last pre-upgrade check result from a company database through a short-lived
 * CompanyDBClient. setCompanyDB must run first, since the method reads the company's server, name
 * and current version; the client is always disconnected in the finally block.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetLastPreUpgradeResultPL04 implements GetLastPreUpgradeResult
{
	private final Logger logger = LoggerFactory.getLogger(GetLastPreUpgradeResultPL04.class);
	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
		this.companyDB = companyDB;
	}
	
	@Override
	public PreUpgradeResult getLastPreUpgradeResult(String targetVersion, boolean filter)
	{
		logger.info("getLastPreUpgradeResult.");
		CompanyDBClient client = null;

		try
		{
			client = CompanyDBClientFactory.createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
			// The company's own version is sent as the source, alongside the requested target
			// version and filter flag.
			return client.getLastPreUpgradeResult(companyDB.getVersion(),targetVersion, filter);
		}
		catch (SQLException e)
		{
		    logger.error("::GetLastPreUpgradeResultPL04::getLastPreUpgradeResult::targetVersion:{}::", targetVersion, e);
			// An SQL failure yields null rather than an exception, so callers must check for null.
			return null;
		}
		finally
		{
			if (null != client)
			{
				try
				{
					client.disconnect();
				}
				catch(SQLException e)
				{
				    logger.error("::GetLastPreUpgradeResultPL04::getLastPreUpgradeResult::targetVersion:{}::Client disconnect failed", targetVersion, e);
				}
			}
		}
	}
}
