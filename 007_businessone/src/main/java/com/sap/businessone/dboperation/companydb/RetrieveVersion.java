package com.sap.businessone.dboperation.companydb;

/**
 * Versioned operation, resolved by CompanyDBProxy under the name RetrieveVersion.
 */
public interface RetrieveVersion extends CompanyDBOperation {

	String retrieveVersion();

}
