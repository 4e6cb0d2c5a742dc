package com.sap.businessone.dboperation.commondb;

/**
 * Obtained from CommonDBProxy.queryInterface("TrialPeriodOperation"), already bound to a common
 * database.
 */
public interface TrialPeriodOperation extends CommonDBOperation {
	/**
	 * Return the remaining trial period days of this common DB.
	 * 
	 * @return Remaining days of trial period.
	 */
	int getRemainingDays();
}
