/*
 * Writes a new company name into the CompnyName column of both the CINF and OADM tables of the
 * company database. setCompanyDB stores the target, and setCompanyName later passes it to
 * CompanyDBOperationUtils.getDBConnection, so setCompanyDB must be called first. Both updates
 * share one connection and one commit. An SQLException is logged and rolled back and gives a false
 * result, and both statements and the connection are closed in finally.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetCompanyNamePL04 implements SetCompanyName {
	
	private final Logger logger = LoggerFactory.getLogger(SetCompanyNamePL04.class);
	
	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	@Override
	public boolean setCompanyName(String name) {
		logger.info("setCompanyName. name=" + name);
		// A null or empty name is rejected with an exception before any connection is opened.
		if (name == null || name.isEmpty()) {
			throw new ODataServiceException(502);
		}
		
		Connection conn = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			conn = CompanyDBOperationUtils.getDBConnection(companyDB);
			ps1 = conn.prepareStatement("UPDATE CINF SET CompnyName=?");
			ps1.setNString(1, name);
			ps2 = conn.prepareStatement("UPDATE OADM SET CompnyName=?");
			ps2.setNString(1, name);
			
			// Because of &&, the OADM update runs only when the CINF update changed at least one
			// row; the commit runs either way.
			boolean result = (ps1.executeUpdate() > 0) && (ps2.executeUpdate() > 0);
			conn.commit();
			return result;
		} catch (SQLException e) {
			logger.error("setCompanyName error: " + e);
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
			if (ps2 != null) {
				try {
					ps2.close();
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
