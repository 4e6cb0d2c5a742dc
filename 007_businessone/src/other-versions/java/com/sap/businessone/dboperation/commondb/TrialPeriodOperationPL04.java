/*
 * Computes the remaining trial days for a common database. It opens a connection through
 * CommonDBOperationUtils, reads the first AliasUpd value from SLIC, Base64-decodes it, and passes
 * the bytes, the constant 31 and the current time to DataConvJNI. setCommonDB must be called
 * first, because the connection comes from the stored CommonDB.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dboperation.DataConvJNI;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.model.CommonDB;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrialPeriodOperationPL04 implements TrialPeriodOperation {

	private final Logger logger = LoggerFactory
			.getLogger(TrialPeriodOperationPL04.class);

	private CommonDB commonDB;

	@Override
	public void setCommonDB(CommonDB commonDB) {
		this.commonDB = commonDB;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getRemainingDays() {
		logger.info("getRemainDays.");

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {

			conn = CommonDBOperationUtils.getDBConnection(commonDB);
			stmt = conn.createStatement();

			rs = stmt.executeQuery("SELECT AliasUpd FROM SLIC");

			// An empty SLIC table gives -1 instead of a day count.
			if (!rs.next()) {
				return -1;
			}

			return new DataConvJNI().getRemainDays(
					Base64.decodeBase64(rs.getString(1)), 31,
					System.currentTimeMillis());

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);

			// SQL failures are logged and rethrown as service error 2300. The finally block still
			// closes the result set, statement and connection, and ignores any error from closing
			// them.
			throw new ODataServiceException(2300);
		} finally {

			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}

			if (null != stmt) {
				try {
					stmt.close();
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
