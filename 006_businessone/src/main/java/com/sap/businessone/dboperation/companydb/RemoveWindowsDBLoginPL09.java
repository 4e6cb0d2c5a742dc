/*
 * Removes a Windows user's database login by handing the call to the UserManager bean;
 * setCompanyDB is empty because the target comes entirely from the arguments.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.UserManager;

public class RemoveWindowsDBLoginPL09 implements RemoveWindowsDBLogin
{
	private UserManager dbservice = WebContext.getBeanFactory().getBean(UserManager.class);
	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{	
	}

	@Override
	public boolean removeDBLogin(String OSUser, DBServerInstance dbServer, String DBName)
	{
		// A null argument returns false without calling UserManager.
		if (OSUser == null || dbServer == null || DBName == null)
		{
			return false;
		}

		return dbservice.removeDBLogin(OSUser, dbServer, DBName);
	}
}
