/*
 * Declares a company database operation that removes a Windows user's login from one database on a
 * server.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.DBServerInstance;

public interface RemoveWindowsDBLogin extends CompanyDBOperation
{
	public abstract boolean removeDBLogin(String os_logon_name, DBServerInstance dbserver, String DBName);
}
