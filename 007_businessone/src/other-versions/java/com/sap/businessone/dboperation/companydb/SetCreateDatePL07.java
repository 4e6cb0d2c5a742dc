/*
 * Stamps the current time into the AliasUpd column of CINF. It reads the stored Base64 value and
 * decodes it to bytes. It passes those bytes with System.currentTimeMillis() to
 * DataConvJNI.getCreateDateStr and writes the Base64 of the returned bytes back. setCompanyDB must
 * supply the target database first. The update is committed on success, and an SQLException is
 * logged and rolled back, giving false.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dboperation.DataConvJNI;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetCreateDatePL07 implements SetCreateDate {
	
	private final Logger logger = LoggerFactory.getLogger(SetCreateDatePL07.class);
	
	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	@Override
	public boolean setCreateDate() {
		logger.info("setCreateDate. ");
		
		Connection conn = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = CompanyDBOperationUtils.getDBConnection(companyDB);
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT AliasUpd FROM CINF");
			// Only the first row read is used, but the UPDATE has no WHERE clause, so it writes
			// every CINF row.
			if (rs.next())
			{
				ps = conn.prepareStatement("UPDATE CINF SET AliasUpd=?");
				byte[] rawData = null;
				// A null column falls back to a fixed Base64 seed, so the native call still gets
				// input bytes.
				if (null == rs.getString(1)) {
					String initBase64Str = "XOrBNtZcFzRaA/0y2yH0V8CFaV8DoPlaycnVv6fVSy4QPmXSL6h2TQ==";
					rawData = Base64.decodeBase64(initBase64Str);
				} else {
					rawData = Base64.decodeBase64(rs.getString(1));
				}
				ps.setNString(1, Base64.encodeBase64String(new DataConvJNI().getCreateDateStr(System.currentTimeMillis(), rawData)));
			}
		
			boolean result = (ps.executeUpdate() > 0);
			conn.commit();
			return result;
		} catch (SQLException e) {
			logger.error("setCreateDate error: " + e);
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					;
				}
			}
		} finally {
			if (ps != null) {
				try {
					ps.close();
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
