/*
 * Performs no work for Windows login addition: setCompanyDB ignores its argument and addDBLogin
 * returns true for any input, including nulls.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

public class AddWindowsDBLoginPL10 implements AddWindowsDBLogin
{
	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
	}

	@Override
	public Boolean addDBLogin(String windowsUser, DBServerInstance dbServer, String databaseName)
	{
		return true;
	}
}
