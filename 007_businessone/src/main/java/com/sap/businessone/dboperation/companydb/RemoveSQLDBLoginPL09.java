/*
 * No-op implementation: setCompanyDB ignores its argument, and removeDBAccount returns 0 without
 * using its inputs.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

public class RemoveSQLDBLoginPL09 implements RemoveSQLDBLogin {

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
	}

	@Override
	public int removeDBAccount(String dbName, DBServerInstance dbserver,
			String loginName) {
		return 0;
	}

}
