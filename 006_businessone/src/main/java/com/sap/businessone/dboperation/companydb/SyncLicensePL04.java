/*
 * Syncs the license of the company database held in companyDB to the given installation number.
 * The number is checked first, then a client is opened, the call delegated and the client
 * disconnected in finally; SQL errors become false.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncLicensePL04  implements SyncLicense {

	private final Logger logger = LoggerFactory.getLogger(SyncLicensePL04.class);
	
	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;		
	}
	
	@Override
	public boolean syncLicenseTo(String installNo) {
		logger.info("syncLicenseTo. installNo="+installNo);
		// A null or empty number throws before any connection, so callers see an exception for bad
		// input but false for database errors.
		if(installNo==null || installNo.isEmpty())
			throw new ODataServiceException(502);
		
		CompanyDBClient client = null;
		try {
			client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
			return client.syncLicenseTo(installNo);
		} catch (SQLException e) {
			logger.warn("::SyncLicensePL04::syncLicenseTo::installNo:{}::",installNo,e);
			return false;
		} finally{
			if(null!=client){
				try {
					client.disconnect();
				} catch (SQLException e) {
					logger.warn("::SyncLicensePL04::syncLicenseTo::installNo:{}::Client disconnect failed",installNo,e);
				}
			}
		}
	}

}
