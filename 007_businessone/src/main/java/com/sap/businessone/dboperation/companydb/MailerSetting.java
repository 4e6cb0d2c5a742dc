/*
 * Declares a company-database operation that returns a boolean from setUsingCompanyLevelSignature.
 */
package com.sap.businessone.dboperation.companydb;

public interface MailerSetting extends CompanyDBOperation {

	boolean setUsingCompanyLevelSignature();

}
