/*
 * Declares a company-database operation whose one method takes a company database, server
 * instance, common database name and entity manager and returns a Boolean.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import javax.persistence.EntityManager;

public interface AddSQLDBLogin extends CompanyDBOperation {

	Boolean addDBLogin(CompanyDB companyDB, DBServerInstance dbserver,
			String commondbName, EntityManager em);

}
