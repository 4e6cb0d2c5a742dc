/*
 * Performs no work for Windows login removal: setCompanyDB ignores its argument and removeDBLogin
 * returns true for any input.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

public class RemoveWindowsDBLoginPL10 implements RemoveWindowsDBLogin
{
	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{	
	}

	@Override
	public boolean removeDBLogin(String OSUser, DBServerInstance dbServer, String DBName)
	{
		return true;
	}
}
