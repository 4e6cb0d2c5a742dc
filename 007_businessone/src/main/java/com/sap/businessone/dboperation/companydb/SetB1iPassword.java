package com.sap.businessone.dboperation.companydb;

/**
 * Versioned operation, resolved by CompanyDBProxy under the name SetB1iPassword.
 */
public interface SetB1iPassword extends CompanyDBOperation {

	boolean setPassword(String password);

}
