/*
 * Contract for an operation that stamps the company creation date and takes no arguments.
 */
package com.sap.businessone.dboperation.companydb;

public interface SetCreateDate extends CompanyDBOperation {
	boolean setCreateDate();
}
