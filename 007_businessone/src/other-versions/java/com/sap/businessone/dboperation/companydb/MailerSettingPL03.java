/*
 * Turns on company-level signatures by setting UseCompSig to 'Y' on every OMSG row in a single
 * update. The connection comes from CompanyDBOperationUtils with auto-commit off, so the explicit
 * commit is what saves the change.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MailerSettingPL03 implements MailerSetting {

	private final Logger logger = LoggerFactory
			.getLogger(MailerSettingPL03.class);
	protected CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	@Override
	public boolean setUsingCompanyLevelSignature() {
		logger.info("set using Company Level Signature");

		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = CompanyDBOperationUtils.getDBConnection(companyDB);

			String sql = "UPDATE OMSG SET UseCompSig = 'Y'";
			ps = conn.prepareStatement(sql);
			int result = ps.executeUpdate();
			
			conn.commit();

			// Returns true only if at least one row was updated; an empty OMSG table gives false
			// even after the commit.
			return result > 0;

		} catch (SQLException e) {
			// SQL failures are logged at info level, rolled back and reported as false. Service
			// exceptions from opening the connection are not caught here and propagate to the
			// caller.
			logger.info("try to set using Company Level Signature error: " + e);
			if (conn != null) {
				try { conn.rollback(); } catch (SQLException rolle) { }
			}
			return false;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {

				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}

		}

	}

}
