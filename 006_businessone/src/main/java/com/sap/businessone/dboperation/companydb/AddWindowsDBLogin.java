/*
 * Declares a company database operation that adds a Windows user's login to one database on a
 * server.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.DBServerInstance;

public interface AddWindowsDBLogin extends CompanyDBOperation
{
	public abstract Boolean addDBLogin(String windowsUser, DBServerInstance dbServer, String databaseName);
}
