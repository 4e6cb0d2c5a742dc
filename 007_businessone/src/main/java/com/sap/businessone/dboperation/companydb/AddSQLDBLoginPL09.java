/*
 * Implements that login operation as a no-op: setCompanyDB ignores its argument, and addDBLogin
 * returns true without using any of its inputs.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import javax.persistence.EntityManager;

public class AddSQLDBLoginPL09 implements AddSQLDBLogin {

	@Override
	public void setCompanyDB(CompanyDB companyDB) {

	}

	@Override
	public Boolean addDBLogin(CompanyDB companyDB, DBServerInstance dbserver,
			String commondbName, EntityManager em) {
		return true;
	}

}
