/*
 * Implements the login operation by handing it to a DBLoginService bean, which is fetched from the
 * web context's bean factory when the object is built. The company database given to setCompanyDB
 * is not kept, so each addDBLogin call must pass all its own arguments.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddSQLDBLoginPL10 implements AddSQLDBLogin {
	private final Logger logger = LoggerFactory
			.getLogger(AddSQLDBLoginPL10.class);
	private DBLoginService dbservice;

	public AddSQLDBLoginPL10() {
		dbservice = WebContext.getBeanFactory().getBean(
				DBLoginService.class);

	}

	@Override
	public void setCompanyDB(CompanyDB companyDB) {

	}

	@Override
	public Boolean addDBLogin(CompanyDB companyDB, DBServerInstance dbserver,
			String commondbName, EntityManager em) {
		// If any argument is null, the method returns false and the service is never called.
		if(companyDB==null || dbserver == null || commondbName == null || em==null)
			return false;
		return dbservice.addDBLogin(companyDB, dbserver, commondbName, em);
	}

}
