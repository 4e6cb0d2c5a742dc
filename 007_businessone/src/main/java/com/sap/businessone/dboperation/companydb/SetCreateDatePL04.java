package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;

// It is not defined in PL04. So just ignore.
class SetCreateDatePL04 implements SetCreateDate {

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
	}

	@Override
	public boolean setCreateDate() {
		// Nothing is written here; callers always get success.
		return true;
	}
}
