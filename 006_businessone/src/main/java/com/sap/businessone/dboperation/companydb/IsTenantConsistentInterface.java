/*
 * Declares the tenant consistency check as a company database operation returning a plain boolean.
 */
package com.sap.businessone.dboperation.companydb;

public interface IsTenantConsistentInterface extends CompanyDBOperation
{
    boolean isTenantConsistent();
}
