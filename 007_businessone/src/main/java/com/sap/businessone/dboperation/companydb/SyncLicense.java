/*
 * Contract for writing an installation number into the company data and returning success.
 */
package com.sap.businessone.dboperation.companydb;

public interface SyncLicense extends CompanyDBOperation {

	boolean syncLicenseTo(String installNo);
}
