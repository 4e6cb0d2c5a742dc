/*
 * Adds a Windows user's database login by handing the call to the UserManager bean, after
 * rejecting null arguments.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.UserManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddWindowsDBLoginPL09 implements AddWindowsDBLogin
{
	private final Logger logger = LoggerFactory.getLogger(AddWindowsDBLoginPL09.class);
	/**
	 * Looked up from the web bean factory when the instance is created, which the proxy does once
	 * per queryInterface call.
	 */
	private UserManager dbservice = WebContext.getBeanFactory().getBean(UserManager.class);

	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
	}

	@Override
	public Boolean addDBLogin(String windowsUser, DBServerInstance dbServer, String databaseName)
	{
		// Any null argument yields false without reaching UserManager; empty strings still pass
		// through.
		if (windowsUser == null || dbServer == null || databaseName == null)
		{
			return false;
		}

		return dbservice.addDBLogin(windowsUser, dbServer, databaseName);
	}
}
