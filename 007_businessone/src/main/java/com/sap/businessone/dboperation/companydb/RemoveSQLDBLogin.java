/*
 * Declares a company-database operation that removes an account, given a database name, server and
 * login name, and returns an int.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.DBServerInstance;

public interface RemoveSQLDBLogin extends CompanyDBOperation {

	int removeDBAccount(String dbName, DBServerInstance dbserver,
					   String loginName);

}
