package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.SBOLoginUserView;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * The service Class for SBO Company DB UserName Usage. It uses native SQL to
 * query the USR5 table in a company DB to list the SBO users which logged in
 * by SBO client.
 */
@Service
public class SBOUserUsageService {

	private static Logger logger = LoggerFactory
			.getLogger(SBOUserUsageService.class);

	private static final int TIME_OFFSET_MIN = 10;

	private static final String DEF_FORMAT_DATE = "yyyy-MM-dd";

	/**
	 * OData Service Method to retrieve logged in SBO users from a company DB.
	 * 
	 * @param compDB
	 *            The company DB instance from which the logged users will be
	 *            retrieved.
	 * 
	 * @param userName
	 *            The user name interested. If not provide the value, means that
	 *            it does not matter
	 * @return The logged in SBO user list.
	 */
	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "GetCompanyLoginSBOUsers", parameters = { "compDB",
			"userName" }, isBindable = true, isSideEffecting = false)
	public List<SBOLoginUserView> getCompanyLoginSBOUsers(CompanyDB compDB,
			String userName) {
		// Every exception is logged and swallowed. A failure raised from row parsing, such as
		// NumberFormatException, returns an empty list, because the addAll never runs.
		List<SBOLoginUserView> result = new ArrayList<SBOLoginUserView>();
		try {
			result.addAll(getLoginSBOUsers(compDB, userName));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	private void populateDataFromResultSet(ResultSet rs, String companyDB,
			List<SBOLoginUserView> result) throws NumberFormatException,
			SQLException {
		// The current time is taken once, so every row is compared against the same instant.
		long current = new Date().getTime();
		while (rs.next()) {
			Date dbDate = rs.getDate("Date");
			if (dbDate == null) {
				continue;
			}

			String dateFromDB = new SimpleDateFormat(DEF_FORMAT_DATE)
					.format(dbDate);
			String[] dateArray = dateFromDB.split("-");
			if (dateArray == null || dateArray.length != 3) {
				logger.error("Invalid date from DB: " + dateFromDB + " ; skip");
				continue;
			}
			int year = Integer.valueOf(dateArray[0]);
			int month = Integer.valueOf(dateArray[1]);
			int day = Integer.valueOf(dateArray[2]);

			// login time is stored as an integer HMMSS or HHMMSS
			int timeValue = rs.getInt("Time");
			String loginTime = (timeValue >= 0 && timeValue < 10000) ? String
					.format("%05d", timeValue) : String.valueOf(timeValue);
			// A 5-digit value is HMMSS and a 6-digit value is HHMMSS: 93005 is 9:30:05 and 143005
			// is 14:30:05. Values with fewer digits, such as 530 for a login at 00:05:30, are
			// zero-padded to 5 digits first.
			if (loginTime.length() != 6 && loginTime.length() != 5) {
				logger.error(String.format(
						"Invalid \"Time\" %s in company DB %s", loginTime,
						companyDB));
				continue;
			}

			String hourStr = null;
			String minStr = null;
			String secStr = null;
			if (loginTime.length() == 5) {
				hourStr = loginTime.substring(0, 1);
				minStr = loginTime.substring(1, 3);
				secStr = loginTime.substring(3);
			}
			if (loginTime.length() == 6) {
				hourStr = loginTime.substring(0, 2);
				minStr = loginTime.substring(2, 4);
				secStr = loginTime.substring(4);
			}

			int hour = Integer.valueOf(hourStr);
			int min = Integer.valueOf(minStr);
			int sec = Integer.valueOf(secStr);

			DateTime recordsInDB = new DateTime(year, month, day, hour, min,
					sec, 0);
			int aliveDurnMin = rs.getInt("AliveDurtn");
			// A row is kept only while the login time plus AliveDurtn plus 10 minutes is not
			// before now. For example, a login at 14:30:05 with AliveDurtn 5 stays listed until
			// 14:45:05. The date and time are read in the default time zone.
			recordsInDB = recordsInDB.plusMinutes(aliveDurnMin
					+ TIME_OFFSET_MIN);
			if (recordsInDB.isBefore(current)) {
				logger.info("Skip records which are not updated within "
						+ (aliveDurnMin + TIME_OFFSET_MIN) + " minutes");
				continue;
			}

			SBOLoginUserView loginUser = new SBOLoginUserView();
			loginUser.setUserCode(rs.getString("UserCode"));
			loginUser.setLoginUserName(rs.getString("WinUsrName"));
			loginUser.setLoginCompany(companyDB);
			loginUser.setActivatedDuration(String.valueOf(aliveDurnMin));
			loginUser.setClientAddress(rs.getString("ClientIP"));
			loginUser.setClientName(rs.getString("ClientName"));

			// The hour is not zero-padded, so a 5-digit time gives "2024-01-02 9:30:05".
			String loginDateStr = dateFromDB + " " + hourStr + ":" + minStr
					+ ":" + secStr;

			loginUser.setLoginTime(loginDateStr);

			result.add(loginUser);
		}
	}

	private List<SBOLoginUserView> getLoginSBOUsers(CompanyDB companyDB,
			final String userName) {
		List<SBOLoginUserView> result = new ArrayList<SBOLoginUserView>();

		// A blank user name means no filter. The non-blank check trims the name, but the untrimmed
		// value is what gets bound.
		boolean hasGivenUser = (userName != null && !userName.trim().isEmpty());
		String sql = "select * from " + "\"USR5\"" + " where \"Action\" = 'I'"
				+ " and \"LogoutTime\" is NULL";
		if (hasGivenUser) {
			sql += " and \"UserCode\" = ?";
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SQL: " + sql);
		}

		Connection dbConn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			dbConn = DBConnectionFactory.createConnection(
					companyDB.getDbSvrInstance(), companyDB.getName(), -1);
			stmt = dbConn.prepareStatement(sql);
			if (hasGivenUser) {
				stmt.setString(1, userName);
			}
			rs = stmt.executeQuery();
			populateDataFromResultSet(rs, companyDB.getName(), result);

		} catch (SQLException e) {
			logger.error(String.format("Error on accessing company %s",
					companyDB), e);
			return result;
		} finally {
			JDBCUtils.close(dbConn, stmt, rs);
		}

		return result;
	}

}
