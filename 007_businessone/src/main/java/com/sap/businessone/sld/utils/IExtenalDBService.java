package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.model.CompanyDB;

/**
 * Declares one operation: ending a session on a company's named database.
 */
public interface IExtenalDBService {
	public void killSession(CompanyDB tmpCompanyDB, String dbName);
}
