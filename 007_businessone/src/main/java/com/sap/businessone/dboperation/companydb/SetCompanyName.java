/*
 * Contract for an operation that sets the company name and reports success as a boolean.
 */
package com.sap.businessone.dboperation.companydb;

public interface SetCompanyName extends CompanyDBOperation {

	boolean setCompanyName(String name);
}
