/*
 * Switches a company database to using the company-level signature through a client opened for the
 * call; setCompanyDB must run first. The client is disconnected in finally, and a failed
 * disconnect is logged without changing the result.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MailerSettingPL03 implements MailerSetting
{
	private final Logger logger = LoggerFactory.getLogger(MailerSettingPL03.class);
	/**
	 * Protected rather than private, so a subclass can read the bound company.
	 */
	protected CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
		this.companyDB = companyDB;
	}

	@Override
	public boolean setUsingCompanyLevelSignature()
	{
		logger.info("set using Company Level Signature");
		CompanyDBClient client = null;

		try
		{
			client = CompanyDBClientFactory.createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
			return client.setUsingCompanyLevelSignature();
		}
		catch (SQLException e)
		{
		    logger.error("::MailerSettingPL03::setUsingCompanyLevelSignature::::", e);
			// SQL failures are reported as false instead of an exception, so false means either
			// the client returned false or the call failed.
			return false;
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
				    logger.error("::MailerSettingPL03::setUsingCompanyLevelSignature::::Client disconnect failed", e);
				}
			}
		}
	}
}
