/*
 * Implements account removal by handing it to a DBLoginService bean looked up when the object is
 * built; the company database given to setCompanyDB is not kept.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveSQLDBLoginPL10 implements RemoveSQLDBLogin {
	private final Logger logger = LoggerFactory
			.getLogger(AddSQLDBLoginPL10.class);
	private DBLoginService dbservice;

	public RemoveSQLDBLoginPL10() {
		dbservice = WebContext.getBeanFactory().getBean(
				DBLoginService.class);

	}

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
	}

	@Override
	public int removeDBAccount(String dbName, DBServerInstance dbserver,
			String loginName) {
		// If any argument is null, the method returns -1 without calling the service.
		if(dbName==null || dbserver == null || loginName == null)
			return -1;
		return dbservice.removeDBAccount(dbName, dbserver, loginName);
	}

}
