/*
 * Package-private base for company-database operations; CompanyDBProxy calls setCompanyDB on each
 * operation right after creating it.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.sld.model.CompanyDB;

interface CompanyDBOperation extends ExternalDBOperation {

	void setCompanyDB(CompanyDB companyDB);

}
