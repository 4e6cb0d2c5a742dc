/*
 * Implements TrialPeriodOperation with no state: setCompanyDB keeps nothing, and each of the four
 * trial methods throws UnsupportedOperationException with the same message. Callers never get a
 * value or a false result from this implementation, so they must catch the exception or not call
 * these methods here.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;

// Trial period is not supported in PL04; every operation throws.
class TrialPeriodOperationPL04 implements TrialPeriodOperation {

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
	}

	@Override
	public boolean setTrialPeriod(int trialPeriod) {
		throw new UnsupportedOperationException("Trial Period of Company DB is only valid after PL07");
	}

	@Override
	public boolean extendTrialPeriod(int extendTrialPeriod) {
		throw new UnsupportedOperationException("Trial Period of Company DB is only valid after PL07");
	}

	@Override
	public int getTrialPeriod() {
		throw new UnsupportedOperationException("Trial Period of Company DB is only valid after PL07");
	}

	@Override
	public int getRemainingDays() {
		throw new UnsupportedOperationException("Trial Period of Company DB is only valid after PL07");
	}
}
