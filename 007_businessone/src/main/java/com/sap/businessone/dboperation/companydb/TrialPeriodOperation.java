/*
 * Contract to set, extend and read a company trial period, plus the days remaining.
 */
package com.sap.businessone.dboperation.companydb;

public interface TrialPeriodOperation extends CompanyDBOperation {

	boolean setTrialPeriod(int trialPeriod);

	boolean extendTrialPeriod(int extendTrialPeriod);

	int getTrialPeriod();

	int getRemainingDays();
}
