/*
 * Declares an operation that returns a PreUpgradeResult for a target version, with a filter flag.
 */
package com.sap.businessone.dboperation.companydb;

public interface GetLastPreUpgradeResult extends CompanyDBOperation {

	PreUpgradeResult getLastPreUpgradeResult(final String targetVersion, final boolean filter);

}
