/*
 * Writes an installation number into the InstallNo column of CINF in the company database chosen
 * by setCompanyDB, which must be called first. The single update is committed, and the result is
 * true only when at least one row changed. An SQLException is logged and rolled back and is
 * reported as false.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncLicensePL04 implements SyncLicense {
	
	private final Logger logger = LoggerFactory.getLogger(SyncLicensePL04.class);

	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	@Override
	public boolean syncLicenseTo(String installNo) {
		logger.info("syncLicenseTo. installNo=" + installNo);
		// Null or empty input throws before a connection is opened, so nothing is written.
		if (installNo == null || installNo.isEmpty()) {
			throw new ODataServiceException(502);
		}

		Connection conn = null;
		PreparedStatement ps1 = null;
		try {
			conn = CompanyDBOperationUtils.getDBConnection(companyDB);
			ps1 = conn.prepareStatement("UPDATE CINF SET InstallNo=?");
			ps1.setNString(1, installNo);
			
			boolean result = (ps1.executeUpdate() > 0);
			conn.commit();
			return result;
		} catch (SQLException e) {
			logger.error("sync License error: " + e);
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					;
				}
			}
		} finally {
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {
					;
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		return false;
	}
}
