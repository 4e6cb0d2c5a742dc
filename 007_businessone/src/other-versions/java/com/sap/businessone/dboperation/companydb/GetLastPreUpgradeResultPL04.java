/*
 * Loads the latest pre-upgrade check run for the company database's current version from PUTR and
 * PUTR1 into a PreUpgradeResult. The first query finds the run with the highest SerialNum, limited
 * to the given target version if one is passed, and reads its end time and target version. The end
 * time is parsed to epoch milliseconds, and when filter is set, runs older than three days are
 * dropped. The second query loads that run's checks and turns the result letters and note values
 * into Detail entries. A missing run or any exception makes the method return null, and
 * setCompanyDB must be called first.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.CompanyDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetLastPreUpgradeResultPL04 implements GetLastPreUpgradeResult {

	private final Logger logger = LoggerFactory
			.getLogger(GetLastPreUpgradeResultPL04.class);

	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	@Override
	public PreUpgradeResult getLastPreUpgradeResult(String targetVersion,
			boolean filter) {
		logger.info("getLastPreUpgradeResult.");

		if (targetVersion != null) {
			targetVersion = targetVersion.replace(".", "");

			if (targetVersion.length() > 6) {
				targetVersion = targetVersion.substring(0, 6);
			}
		}

		PreUpgradeResult preUpgradeResult = new PreUpgradeResult();
		String lastTime = null;

		String targetVer;
		long millis;

		Connection conn = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		try {
			conn = CompanyDBOperationUtils.getDBConnection(companyDB);

			/**
			 * get max time
			 */
			String sql;
			if (targetVersion != null) {
				sql = "SELECT EndTime, TargetVer, SerialNum FROM PUTR WHERE SerialNum =(SELECT MAX(SerialNum) FROM PUTR WHERE CompanyVer = ? AND TargetVer = ?)";
			} else {
				sql = "SELECT EndTime, TargetVer, SerialNum FROM PUTR WHERE SerialNum =(SELECT MAX(SerialNum) FROM PUTR WHERE CompanyVer = ?)";
			}
			ps1 = conn.prepareStatement(sql);
			// CompanyVer is compared with the database's own version string, so only runs recorded
			// for its current version count.
			ps1.setString(1, companyDB.getVersion());
			if (targetVersion != null)
				ps1.setString(2, targetVersion);
			rs1 = ps1.executeQuery();
			if (rs1.next()) {
				lastTime = rs1.getString(1);
			}

			// Covers both a missing row and a null EndTime; the finally block still closes
			// everything that was opened.
			if (lastTime == null) {
				logger.info("no spcified pre-upgrade test result");
				return null;
			}

			targetVer = rs1.getString(2);

			int maxSerialNum = rs1.getInt(3);

			try {
				// Expects date digits, a space, a 12-hour time and an AM/PM marker, which the aa
				// pattern reads.
				millis = new SimpleDateFormat("yyyyMMdd hh:mm:ssaa").parse(
						lastTime).getTime();

			} catch (Exception e) {
				// If the marker does not parse, the last two characters are removed, the rest is
				// parsed as a 12-hour time, and twelve hours are added for pm. For example, a time
				// ending 03:00:00pm gains 43,200,000 ms. Any other text is rethrown to the outer
				// catch, which returns null.
				if (lastTime.toLowerCase().endsWith("am")
						|| lastTime.toLowerCase().endsWith("pm")) {
					millis = new SimpleDateFormat("yyyyMMdd hh:mm:ss").parse(
							lastTime.substring(0, lastTime.length() - 2))
							.getTime();
					if (lastTime.toLowerCase().endsWith("pm")) {
						millis += 12 * 60 * 60 * 1000;
					}
				} else {
					throw e;
				}
			}

			// With filter set, runs that ended more than 259,200,000 ms (three days) before now
			// are rejected.
			if (filter
					&& (System.currentTimeMillis() - millis) > 3 * 24 * 60 * 60 * 1000L) {
				return null;
			}

			/**
			 * get results is from the max time
			 */
			if (targetVersion != null) {
				sql = "SELECT TestID, TestDesc, Result, SAPNote FROM PUTR1 WHERE SerialNum=?";
			} else {
				sql = "SELECT TestID, TestDesc, Result, SAPNote FROM PUTR1 WHERE SerialNum=?";
			}
			ps2 = conn.prepareStatement(sql);
			ps2.setInt(1, maxSerialNum);
			rs2 = ps2.executeQuery();

			while (rs2.next()) {
				int id = rs2.getInt("TestID");
				String description = rs2.getString("TestDesc");

				String temp = rs2.getString("SAPNote");
				// A note containing a slash is taken as a full URL, and its last segment becomes
				// the note number. Otherwise the note is kept alone, and Detail builds the URL
				// from it. A null SAPNote throws here, so the whole method returns null.
				int index = temp.lastIndexOf('/');
				String sapNote, sapNoteUrl;
				if (index != -1) {
					sapNoteUrl = temp;
					sapNote = temp.substring(index + 1);
				} else {
					sapNote = temp;
					sapNoteUrl = null;
				}

				String text = rs2.getString("Result");

				int result;
				// E maps to code 2 and W maps to 1; any other value, including null, counts as
				// success 0.
				if ("E".equals(text)) {
					result = 2;
				} else if ("W".equals(text)) {
					result = 1;
				} else {
					result = 0;
				}

				// Detail is an inner class, so it is created through this result instance; add
				// then places it in a list.
				preUpgradeResult.add(preUpgradeResult.new Detail(id,
						description, result, sapNote, sapNoteUrl));

			}

		} catch (Exception e) {

			logger.error("Exception", e);
			return null;
		} finally {
			if (rs1 != null) {
				try {
					rs1.close();
				} catch (SQLException e) {

				}
			}
			if (rs2 != null) {
				try {
					rs2.close();
				} catch (SQLException e) {

				}
			}
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {

				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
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

		// Reached only after both queries succeed, which is why targetVer and millis are set by
		// this point.
		preUpgradeResult.setTargetVersion(targetVer);
		preUpgradeResult.setTime(millis);
		preUpgradeResult.setVersion(companyDB.getVersion());

		return preUpgradeResult;
	}

}
