/*
 * Declares a company-database operation that returns a location string.
 */
package com.sap.businessone.dboperation.companydb;

public interface GetLocation extends CompanyDBOperation {

	String getLocation();

}
