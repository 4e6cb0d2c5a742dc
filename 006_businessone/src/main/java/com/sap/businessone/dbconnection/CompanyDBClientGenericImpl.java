/*
 * Reads and updates company data over one shared JDBC connection: settings in CINF, OADM and OADP,
 * users in OUSR with per-permission rows in USR3, and pre-upgrade test results in PUTR and PUTR1.
 * Writes that span tables call startTransaction, then commitTransaction or rollbackTransaction,
 * which switch auto-commit off and back on for that connection, so an error partway through rolls
 * back the earlier updates of the same call. syncUsersTo is the largest flow: it merges a list of
 * user bindings into OUSR, updating users it matches, inserting the rest with new keys, and then
 * moving the ONNM counter. Subclasses supply setPrsWkCntEb for the one insert column this class
 * does not bind.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.dboperation.DataConvJNI;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CompanyDBClientGenericImpl implements CompanyDBClient {

	private static Logger logger = LoggerFactory.getLogger(CompanyDBClientGenericImpl.class);

	/**
	 * Character position inside an OUSR ALLOWENCES string that the power-user checks and edits
	 * read; it is protected and not final, so a subclass can move it.
	 */
	protected int POWERPERMISSIONINDEX = 984;

	/**
	 * Largest number of user codes bound into one IN (...) query; getB1UserInfo splits longer
	 * lists into slices of this size.
	 */
	private static final int DEFAULT_BLOCK_SIZE = 100;

	/**
	 * Every method works through this one connection, so auto-commit changes made by
	 * startTransaction stay in effect for any other method called before commit or rollback.
	 */
	protected Connection connection;

	/**
	 * Returns the newest PUTR run for the company version (and the target version, if given) with
	 * its PUTR1 test details. It returns null when there is no run, when filter is set and the run
	 * ended more than 3 days ago (259200000 ms), or when any step throws.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public PreUpgradeResult getLastPreUpgradeResult(String companyVersion, String targetVersion, boolean filter)
			throws SQLException {
		if (targetVersion != null) {
			targetVersion = targetVersion.replace(".", "");
			if (targetVersion.length() > 6)
				targetVersion = targetVersion.substring(0, 6);
		}
		PreUpgradeResult preUpgradeResult = new PreUpgradeResult();
		String lastTime = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		String targetVer;
		long millis;
		try {
			String sql;
			if (targetVersion != null) {
				// The subquery picks the highest SerialNum for the versions, so only the latest
				// run is read even when several exist.
				sql = "SELECT \"EndTime\", \"TargetVer\", \"SerialNum\" FROM PUTR WHERE \"SerialNum\" =(SELECT MAX(\"SerialNum\") FROM PUTR WHERE \"CompanyVer\" = ? AND \"TargetVer\" = ?)";
			} else {
				sql = "SELECT \"EndTime\", \"TargetVer\", \"SerialNum\" FROM PUTR WHERE \"SerialNum\" =(SELECT MAX(\"SerialNum\") FROM PUTR WHERE \"CompanyVer\" = ?)";
			}
			ps1 = connection.prepareStatement(sql);
			ps1.setString(1, companyVersion);
			if (targetVersion != null)
				ps1.setString(2, targetVersion);
			rs1 = ps1.executeQuery();

			if (rs1.next())
				lastTime = rs1.getString(1);

			// lastTime also stays null if the row exists but EndTime is null, and both cases
			// return null.
			if (lastTime == null) {
				logger.info("no spcified pre-upgrade test result");
				return null;
			}

			targetVer = rs1.getString(2);
			int maxSerialNum = rs1.getInt(3);
			try {
				// First tries the format with a trailing am/pm marker. If that fails and the text
				// ends in "am" or "pm", the marker is cut off, the rest is parsed, and 43200000 ms
				// (12 hours) is added for "pm". Any other text rethrows, and the outer catch turns
				// that into a null result.
				millis = new SimpleDateFormat("yyyyMMdd hh:mm:ssaa").parse(lastTime).getTime();
			} catch (Exception e) {
				logger.debug("::MSSQLCompanyDBClientImpl" + "::getLastPreUpgradeResult::companyVersion:" + companyVersion
						+ " targetVersion:" + targetVersion + "::" + "Date parsing failed", e);
				if (lastTime.toLowerCase().endsWith("am") || lastTime.toLowerCase().endsWith("pm")) {
					millis = new SimpleDateFormat("yyyyMMdd hh:mm:ss")
							.parse(lastTime.substring(0, lastTime.length() - 2)).getTime();
					if (lastTime.toLowerCase().endsWith("pm"))
						millis += 43200000;
				} else
					throw e;
			}

			// With filter set, a run that ended more than 259200000 ms (3 days) before now counts
			// as stale and yields null.
			if (filter && System.currentTimeMillis() - millis > 259200000)
				return null;

			if (targetVersion != null) {
				sql = "SELECT \"TestID\", \"TestDesc\", \"Result\", \"SAPNote\" FROM PUTR1 WHERE \"SerialNum\"=?";
			} else {
				sql = "SELECT \"TestID\", \"TestDesc\", \"Result\", \"SAPNote\" FROM PUTR1 WHERE \"SerialNum\"=?";
			}
			ps2 = connection.prepareStatement(sql);

			// Details are read by the SerialNum found above, not by version, so they always belong
			// to the same run as EndTime.
			ps2.setInt(1, maxSerialNum);
			rs2 = ps2.executeQuery();
			while (rs2.next()) {
				int id = rs2.getInt("TestID");
				String description = rs2.getString("TestDesc");
				String temp = rs2.getString("SAPNote");
				// A SAPNote value that contains '/' is kept whole as the URL, and the part after
				// the last slash becomes the note. For example, "a/b/123" gives note "123". A
				// value without a slash is the note and has no URL.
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
				// Maps the result text to a severity code: "E" to 2, "W" to 1, and anything else,
				// including null, to 0.
				if ("E".equals(text)) {
					result = 2;
				} else if ("W".equals(text)) {
					result = 1;
				} else {
					result = 0;
				}
				preUpgradeResult.add(preUpgradeResult.new Detail(id, description, result, sapNote, sapNoteUrl));
			}
		} catch (Exception e) {
			logger.error("::MSSQLCompanyDBClientImpl" + "::getLastPreUpgradeResult::companyVersion:" + companyVersion
					+ " targetVersion:" + targetVersion + "::" + "Date parsing failed", e);
			return null;
		} finally {
			JDBCUtils.close(rs1);
			JDBCUtils.close(rs2);
			JDBCUtils.close(ps1);
			JDBCUtils.close(ps2);
		}
		// These are set only after the try succeeds; each early return above leaves the result
		// unused.
		preUpgradeResult.setTargetVersion(targetVer);
		preUpgradeResult.setTime(millis);
		preUpgradeResult.setVersion(companyVersion);
		return preUpgradeResult;
	}

	@Override
	public void disconnect() throws SQLException {
		// Closes the shared connection; the other methods cannot be used after this.
		connection.close();
	}

	@Override
	public String getLocation() throws SQLException {
		// Returns null when CINF has no row.
		String localization = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"LawsSet\" FROM CINF");
			if (rs.next()) {
				localization = rs.getString(1);
			}
		} finally {
			JDBCUtils.close(stmt, rs);
		}

		return localization;
	}

	/**
	 * Allow company level signature
	 * 
	 * @return <b>true</b> setting company level signature succeeded <br/>
	 *         <b>false</b> setting company level signature failed
	 * @throws SQLException
	 */
	@Override
	public boolean setUsingCompanyLevelSignature() throws SQLException {
		PreparedStatement ps = null;
		try {
			// Updates every CINF-related OMSG row with no WHERE clause; it returns true when at
			// least one row changed.
			ps = connection.prepareStatement("UPDATE OMSG SET \"UseCompSig\" = 'Y'");
			int result = ps.executeUpdate();
			return result > 0;
		} finally {
			JDBCUtils.close(ps);
		}
	}

	@Override
	public String retrieveVersion() throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"Version\" FROM CINF");
			// Returns null when CINF is empty, otherwise the first row's Version.
			if (!rs.next()) {
				return null;
			} else {
				return rs.getString(1);
			}
		} finally {
			JDBCUtils.close(stmt, rs);
		}

	}

	@Override
	public boolean isTenantConsistent() throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;

		// Starts as empty so that a missing row compares unequal to "V" and gives false.
		String val = StringUtils.EMPTY;
		boolean res = false;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"CompanySta\" FROM CINF");
			if (rs.next()) {
				val = rs.getString(1);
			}
			res = StringUtils.equals(val, "V");
		} finally {
			JDBCUtils.close(stmt, rs);
		}
		return res;
	}

	@Override
	public boolean setB1iPassword(String hashedPassword) throws SQLException {
		PreparedStatement ps = null;
		try {
			// Sets the B1i user's password hash and clears its STData, for callers that have no
			// salt.
			ps = connection.prepareStatement("UPDATE OUSR SET \"PASSWORD\"=?,\"STData\"='' " + "WHERE \"USER_CODE\"='B1i'");
			ps.setString(1, hashedPassword);
			return ps.executeUpdate() > 0;
		} finally {
			JDBCUtils.close(ps);
		}
	}

	@Override
	public boolean setB1iPasswordWithSalt(String hashedPassword, String salt) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(
					"UPDATE OUSR SET \"PASSWORD\"=?,\"STData\"=? " + "WHERE \"USER_CODE\"='B1i'");
			ps.setString(1, hashedPassword);
			ps.setString(2, salt);
			return ps.executeUpdate() > 0;
		} finally {
			JDBCUtils.close(ps);
		}
	}

	@Override
	public boolean setCompanyName(String name) throws SQLException {
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			// Both tables get the new name in one transaction, so they are changed together or not
			// at all.
			startTransaction();
			ps1 = connection.prepareStatement("UPDATE CINF SET \"CompnyName\"=?");
			ps1.setNString(1, name);

			ps2 = connection.prepareStatement("UPDATE OADM SET \"CompnyName\"=?");
			ps2.setNString(1, name);
			// The && short-circuits: if CINF changes no rows, OADM is not updated and the
			// transaction is rolled back, so false means nothing changed.
			boolean result = ps1.executeUpdate() > 0 && ps2.executeUpdate() > 0;
			if (result)
				commitTransaction();
			else
				rollbackTransaction();
			return result;
		} catch (SQLException e) {
			rollbackQuietly();
			throw e;
		} finally {
			JDBCUtils.close(ps1);
			JDBCUtils.close(ps2);
		}
	}

	@Override
	public boolean setCreateDate() throws SQLException {
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			// Reads the current AliasUpd so that the native helper can derive the new value from
			// it.
			rs = stmt.executeQuery("SELECT \"AliasUpd\" FROM CINF");
			if (rs.next()) {
				ps = connection.prepareStatement("UPDATE CINF SET \"AliasUpd\"=?");

				byte[] rawData = null;
				// A null AliasUpd is replaced by the fixed encoded value below before the bytes go
				// to the native helper.
				if (null == rs.getString(1)) {
					rawData = Base64.decodeBase64("XOrBNtZcFzRaA/0y2yH0V8CFaV8DoPlaycnVv6fVSy4QPmXSL6h2TQ==");
				} else {
					rawData = Base64.decodeBase64(rs.getString(1));
				}

				// The native result is stored Base64-encoded, the same form that getRemainingDays
				// decodes.
				ps.setNString(1,
						Base64.encodeBase64String(
								new DataConvJNI().getCreateDateStr(System.currentTimeMillis(), rawData)));
			}

			boolean result = ps.executeUpdate() > 0;
			return result;
		} finally {
			JDBCUtils.close(ps);
			JDBCUtils.close(stmt, rs);
		}
	}

	@Override
	public boolean syncLicenseTo(String installNo) throws SQLException {
		PreparedStatement ps1 = null;
		try {
			ps1 = connection.prepareStatement("UPDATE CINF SET \"InstallNo\"=?");
			ps1.setNString(1, installNo);

			boolean result = ps1.executeUpdate() > 0;
			return result;
		} catch (SQLException e) {
			logger.error("::MSSQLCompanyDBClientImpl" + "::syncLicenseTo" + "::installNo:{}" + "::sync License error",
					installNo, e);
			return false;
		} finally {
			JDBCUtils.close(ps1);
		}
	}

	@Override
	public boolean syncSBOSharedFolderTo(SharedFolderDestination oldSF, SharedFolderDestination destSF)
			throws SQLException {
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;

		try {
			// OADP and OADM paths are switched in one transaction so that the folder settings do
			// not end up split between the old and new locations.
			startTransaction();

			String sql = "UPDATE OADP SET \"WordPath\"=?, \"BitmapPath\"=?, \"AttachPath\"=?, \"GBIPath\"=?, \"ExtPath\"=?";
			// PreAttach is added as a sixth parameter only when an old folder is given, and it
			// receives the old URI unchanged.
			if (oldSF != null) {
				sql += ",\"PreAttach\"=?";
			}

			ps1 = connection.prepareStatement(sql);
			String destURI = destSF.getURI();
			// Turns forward slashes into backslashes (the replacement "\\\\" is one literal
			// backslash in regex replacement syntax) and ensures one trailing backslash. For
			// example, "//host/share" becomes "\\host\share\", so WordDocs becomes
			// "\\host\share\WordDocs\".
			destURI = destURI.replaceAll("/", "\\\\");
			if (!destURI.endsWith("\\")) {
				destURI += "\\";
			}
			ps1.setNString(1, destURI + "WordDocs\\");
			ps1.setNString(2, destURI + "Bitmaps\\");
			ps1.setNString(3, destURI + "Attachments\\");
			ps1.setNString(4, destURI + "Gbi\\");
			ps1.setNString(5, destURI + "Ext\\");
			if (oldSF != null) {
				ps1.setNString(6, oldSF.getURI());
			}

			ps2 = connection.prepareStatement("UPDATE OADM SET \"ParamPath\"=?, \"ExcelPath\"=?, \"XmlPath\"=?, \"GTSOutPath\"=?, \"GTSInPath\"=?, \"BoletoPath\"=?");
			ps2.setNString(1, destURI + "Param\\");
			ps2.setNString(2, destURI + "ExclDocs\\");
			ps2.setNString(3, destURI + "XmlDocs\\");
			ps2.setNString(4, destURI + "GtsOutBound\\");
			ps2.setNString(5, destURI + "GtsInBound\\");
			ps2.setNString(6, destURI + "Boleto\\");
			
			
			// Both updates must change at least one row; otherwise everything is rolled back and
			// false is returned.
			boolean result = ps1.executeUpdate() > 0 && ps2.executeUpdate() > 0;
			if (result)
				commitTransaction();
			else
				rollbackTransaction();
			return result;

		} catch (SQLException e) {
			rollbackQuietly();
			throw e;
		} finally {
			JDBCUtils.close(ps1);
			JDBCUtils.close(ps2);
		}
	}

	@Override
	public boolean deleteUser(String sboUserName) throws SQLException {
		PreparedStatement ps = null;
		try {
			// The user row is kept; it is marked by setting GROUPS to 99. The return value is true
			// when a row with that code exists.
			ps = connection.prepareStatement("UPDATE OUSR SET GROUPS=99 WHERE USER_CODE=?");
			ps.setString(1, sboUserName);

			int result = ps.executeUpdate();
			return result > 0;
		} finally {
			JDBCUtils.close(ps);
		}
	}

	/*
	 * verify the object level permission
	 */
	@Override
	public boolean isPowerUser(String sboUserName) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT ALLOWENCES FROM OUSR WHERE USER_CODE=?");

			ps.setString(1, sboUserName);
			rs = ps.executeQuery();

			if (!rs.next()) {
				return false;
			} else {
				// True only when the character at POWERPERMISSIONINDEX has char code 1. A string
				// shorter than that index throws StringIndexOutOfBoundsException, and a null
				// ALLOWENCES throws NullPointerException.
				return 1 == rs.getString(1).charAt(POWERPERMISSIONINDEX);
			}

		} finally {
			JDBCUtils.close(ps);
		}
	}

	/**
	 * Adds one map per row, keyed by USER_CODE, so a code that appears again overwrites the
	 * earlier entry. PowerUser is "Y" when the ALLOWENCES character at POWERPERMISSIONINDEX has
	 * code 1.
	 */
	private void populateB1UserInfo(ResultSet rs, Map<String, Map<String, String>> userData) throws SQLException {
		if (rs == null) {
			return;
		}
		while (rs.next()) {
			String userCode = rs.getString("USER_CODE");
			String superUser = rs.getString("SUPERUSER");
			String powerUser = rs.getString("ALLOWENCES");
			Map<String, String> sinUser = new HashMap<String, String>();
			sinUser.put("UserCode", userCode);
			sinUser.put("SuperUser", superUser);
			sinUser.put("PowerUser", 1 == powerUser.charAt(POWERPERMISSIONINDEX) ? "Y" : "N");
			userData.put(userCode, sinUser);
		}
	}

	/**
	 * Retrieve B1 user information (super user and power user).
	 * 
	 * @param sboUserList
	 *            SBO user list;if null or empty,query all data in OUSR table;
	 * @return user data map, for instance {UserCode=B1i, PowerUser=N, SuperUser=Y}
	 */
	@Override
	public Map<String, Map<String, String>> getB1UserInfo(List<String> sboUserList) throws SQLException {
		Map<String, Map<String, String>> userData = new HashMap<String, Map<String, String>>();
		// A null or empty list means all users, which is served by the unparameterized query.
		if (sboUserList != null && !sboUserList.isEmpty()) {

			if (logger.isDebugEnabled()) {
				logger.debug("SBOUserList size: " + sboUserList.size());
			}

			// Up to 100 codes fit one query; larger lists are sliced.
			if (sboUserList.size() <= DEFAULT_BLOCK_SIZE) {
				retrieveB1UserInfo(sboUserList, userData);
				return userData;
			}

			// Example: 250 codes give count 2 and remainder 50, so there are three queries of 100,
			// 100 and 50 codes. 200 codes give two full slices and no tail query.
			int count = sboUserList.size() / DEFAULT_BLOCK_SIZE;
			int remainder = sboUserList.size() % DEFAULT_BLOCK_SIZE;
			for (int i = 0; i < count; i++) {
				List<String> itemList = new ArrayList<String>(DEFAULT_BLOCK_SIZE);
				for (int j = 0; j < DEFAULT_BLOCK_SIZE; j++) {
					itemList.add(sboUserList.get(i * DEFAULT_BLOCK_SIZE + j));
				}
				retrieveB1UserInfo(itemList, userData);
			}

			if (remainder > 0) {
				List<String> itemList = new ArrayList<String>();
				int startIndex = count * DEFAULT_BLOCK_SIZE;
				for (int i = 0; i < remainder; i++) {
					itemList.add(sboUserList.get(startIndex + i));
				}
				retrieveB1UserInfo(itemList, userData);
			}

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("NO b1 user code provided;fetch all data in OUSR table");
			}
			retrieveB1UserInfo(userData);
		}
		return userData;
	}

	/**
	 * Loads every OUSR row with no filter.
	 */
	private void retrieveB1UserInfo(Map<String, Map<String, String>> userData) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT USER_CODE,SUPERUSER, ALLOWENCES FROM OUSR ");
			populateB1UserInfo(rs, userData);
		} finally {
			JDBCUtils.close(stmt, rs);
		}

	}

	private void retrieveB1UserInfo(List<String> sboUserList, Map<String, Map<String, String>> userData)
			throws SQLException {
		// Precondition: at most DEFAULT_BLOCK_SIZE codes. getB1UserInfo never passes an empty
		// list, which would build an empty IN ().
		if (sboUserList.size() > DEFAULT_BLOCK_SIZE) {
			throw new IllegalArgumentException("SBO user list is larger than default query block: " + DEFAULT_BLOCK_SIZE);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT USER_CODE,SUPERUSER, ALLOWENCES FROM OUSR WHERE USER_CODE IN (");
		// Builds one placeholder per code; three codes give "IN (?,?,?)".
		for (int i = 0; i < sboUserList.size(); i++) {
			sb.append("?");
			if (i != sboUserList.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		String exeSQL = sb.toString();

		PreparedStatement ps = null;
		ResultSet rs = null;

		if (logger.isDebugEnabled()) {
			logger.debug("SQL for user info: " + exeSQL);
		}

		try {
			ps = connection.prepareStatement(exeSQL);
			// user codes are bound as national strings
			for (int i = 0; i < sboUserList.size(); i++) {
				ps.setNString(i + 1, sboUserList.get(i));
			}
			rs = ps.executeQuery();
			populateB1UserInfo(rs, userData);
		} finally {
			JDBCUtils.close(ps, rs);
		}
	}

	@Override
	public boolean isSuperUser(String sboUserName) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT SUPERUSER FROM OUSR WHERE USER_CODE=?");

			ps.setString(1, sboUserName);
			rs = ps.executeQuery();

			if (!rs.next()) {
				return false;
			} else {
				// Matches "Y" in any case; no row or any other value gives false.
				return "Y".equalsIgnoreCase(rs.getString(1));
			}
			
		} finally {
			JDBCUtils.close(ps, rs);
		}
	}

	@Override
	public boolean setTrialPeriod(int trialPeriod) throws SQLException {
		PreparedStatement ps = null;
		try {
			// Writes TrailDays on every CINF row; getRemainingDays reads this value.
			ps = connection.prepareStatement("UPDATE CINF SET \"TrailDays\" = ?");
			ps.setInt(1, trialPeriod);

			boolean result = ps.executeUpdate() > 0;
			return result;
		} finally {
			JDBCUtils.close(ps);
		}
	}

	@Override
	public int getTrialPeriod() throws SQLException {
		// Stays 0 when CINF has no row.
		int trialPeriod = 0;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"TrailDays\" FROM CINF");
			if (rs.next()) {
				trialPeriod = rs.getInt(1);
			}
		} finally {
			JDBCUtils.close(stmt, rs);
		}
		return trialPeriod;
	}

	@Override
	public int getRemainingDays() throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"AliasUpd\", \"TrailDays\" FROM CINF");
			// -1 is returned both when CINF is empty and when TrailDays is 0.
			if (!rs.next()) {
				return -1;
			}
			int days = rs.getInt(2);
			if (days==0){
				return -1;
			}
			// The native helper receives the decoded AliasUpd bytes written by setCreateDate, the
			// trial day count and the current time.
			return new DataConvJNI().getRemainDays(Base64.decodeBase64(rs.getString(1)), days, System.currentTimeMillis());
		} finally {
			JDBCUtils.close(stmt, rs);
		}
	}

	@Override
	public void startTransaction() throws SQLException {
		// Must come before a commitTransaction or rollbackTransaction call; until then, every
		// statement on the connection belongs to the open transaction.
		connection.setAutoCommit(false);
	}

	@Override
	public void commitTransaction() throws SQLException {
		// Auto-commit is restored in finally, so the connection leaves transaction mode even when
		// commit throws.
		try {
			connection.commit();
		} finally {
			connection.setAutoCommit(true);
		}

	}

	@Override
	public void rollbackTransaction() throws SQLException {
		try {
			connection.rollback();
		} finally {
			connection.setAutoCommit(true);
		}
	}

	/**
	 * Used in catch blocks: a rollback failure is only logged, so the SQLException that caused the
	 * rollback is the one that reaches the caller.
	 */
	private void rollbackQuietly() {
		try {
			rollbackTransaction();
		} catch (SQLException e) {
			logger.warn("CompanyDBClientImpl::rollbackTransaction failed", e);
		}
	}

	@Override
	public boolean syncUsersTo(List<B1UserBinding> b1users) throws SQLException {
		// keys collects every CDPM PermId and OUPT AbsId; each one becomes a USR3 permission row
		// for users given full rights.
		List<String> keys = new ArrayList<String>();
		Statement st1 = null;
		Statement st2 = null;
		Statement st3 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		PreparedStatement ps5 = null;
		PreparedStatement ps6 = null;
		PreparedStatement ps7 = null;
		PreparedStatement ps8 = null;
		String fullPermission = null;
		String nomalPermission = null;
		// Starts at 3 and rises past the highest USERID seen, so new users get keys above every
		// existing one. With USERIDs 1, 2 and 5 it becomes 6, and two new users get 6 and 7.
		long internalKey = 3;
		try {
			startTransaction();
			{
				Statement st = null;
				ResultSet rs = null;

				try {
					try {
						st = connection.createStatement();
						rs = st.executeQuery("SELECT \"PermId\" FROM CDPM");

						while (rs.next()) {
							keys.add(String.valueOf(rs.getInt(1)));
						}
					} finally {
						JDBCUtils.close(st, rs);
					}

					try {
						st = connection.createStatement();
						rs = st.executeQuery("SELECT \"AbsId\" FROM OUPT");

						while (rs.next()) {
							keys.add(rs.getString(1));
						}
					} finally {
						JDBCUtils.close(st, rs);
					}
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}

			logger.info("update manager & B1i. ");
			st1 = connection.createStatement();
			// Updates USERID 1 and the B1i user; if neither row exists, the method returns false
			// without running any further step.
			if (st1.executeUpdate("UPDATE OUSR SET \"OneLogPwd\"='N', \"PwdNeverEx\"='Y'" + " WHERE \"USERID\"=1"
					+ " OR \"USER_CODE\"='B1i'") == 0)
				return false;
			ps2 = connection
					.prepareStatement("UPDATE OUSR SET \"SUPERUSER\"=?," + "\"ALLOWENCES\"=?,\"DISCOUNT\"=?,"
							+ "\"SalesDisc\"=?,\"PurchDisc\"=?" + " WHERE \"USERID\"=?");
			ps3 = connection.prepareStatement(
					"UPDATE OUSR SET \"GROUPS\"=0," + " \"OneLogPwd\"='N', \"PwdNeverEx\"='Y' WHERE \"USERID\"=?");
			// The INSERT fixes GROUPS 0, an unlocked user, OneLogPwd 'N', PwdNeverEx 'Y' and empty
			// password history. Parameters 11 and 12 are SupportUsr and PrsWkCntEb.
			ps4 = connection.prepareStatement("INSERT INTO OUSR (" + "USER_CODE,U_NAME,SUPERUSER,PASSWORD,INTERNAL_K,"
					+ "USERID,ALLOWENCES,DISCOUNT,\"SalesDisc\",\"PurchDisc\","
					+ "GROUPS,\"Locked\",\"OneLogPwd\",\"PwdNeverEx\",\"LastPwds\",\"LastPwds2\",\"SupportUsr\",\"PrsWkCntEb\")"
					+ " VALUES(?,?,?,?,?,?,?,?,?,?,0,'N','N','Y','','',?,?)");
			ps6 = connection.prepareStatement("DELETE FROM USR3 WHERE \"UserLink\"=? AND \"PermId\"=?");
			ps7 = connection
					.prepareStatement("INSERT INTO USR3 (\"UserLink\", \"PermId\", \"Permission\") VALUES(?,?,'F')");
			ps8 = connection.prepareStatement(
					"UPDATE OADP SET \"PreAttach\"=(SELECT \"AttachPath\" FROM OADP) where \"AttachPath\" is not null");

			// Copies AttachPath into PreAttach on rows where AttachPath is set.
			ps8.executeUpdate();

			st3 = connection.createStatement();
			rs3 = st3.executeQuery("SELECT ALLOWENCES FROM OUSR");
			// Builds two permission strings as long as the first OUSR ALLOWENCES value, one filled
			// with char code 1 and one with char code 3. Both stay null when OUSR returns no row.
			if (rs3.next()) {
				byte[] t1 = new byte[rs3.getString(1).length()];
				byte[] t2 = new byte[t1.length];
				for (int i = 0; i < t1.length; i++) {
					t1[i] = (byte) 1;
					t2[i] = (byte) 3;
				}
				fullPermission = new String(t1);
				nomalPermission = new String(t2);
			}

			st2 = connection.createStatement();
			// B1i is left out here and removed from the bindings below, so it is neither merged
			// nor inserted.
			rs2 = st2.executeQuery("SELECT USERID, USER_CODE, SUPERUSER, ALLOWENCES FROM OUSR" + " WHERE USER_CODE<>'B1i'");

			while (rs2.next()) {
				int userid = rs2.getInt(1);
				if (userid >= internalKey) {
					internalKey = userid + 1;
				}
				String username = rs2.getString(2);
				// Removes the match from the caller's list, so after this loop b1users holds only
				// users that must be inserted.
				B1UserBinding user = findAndRomveUser(username, b1users);
				if (user != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("merge " + username);
					}
					boolean isSuperUser = "Y".equalsIgnoreCase(rs2.getString(3));
					String allowences = rs2.getString(4);
					boolean isPowerUser = 1 == allowences.charAt(POWERPERMISSIONINDEX);
					// A change in super-user status rewrites the whole ALLOWENCES string. Super
					// users get full permissions, a USR3 'F' row per key, and 100 for all three
					// discounts. Demoted users become power users, with full rights and USR3 rows,
					// or normal users, whose USR3 rows are only deleted, and they get 0 discounts.
					if (user.getIsSuperUser() != isSuperUser) {
						if (user.getIsSuperUser()) {
							ps2.setString(1, "Y");
							ps2.setString(2, fullPermission);
							// Each USR3 row is queued as a delete followed by an insert, so
							// granting a key the user already holds does not create a duplicate.
							for (String key : keys) {
								ps6.setInt(1, userid);
								ps6.setString(2, key);
								ps6.addBatch();
								ps7.setInt(1, userid);
								ps7.setString(2, key);
								ps7.addBatch();
							}
							ps2.setDouble(3, 100);
							ps2.setDouble(4, 100);
							ps2.setDouble(5, 100);
						} else {
							ps2.setString(1, "N");
							if (user.getIsPowerUser()) {
								ps2.setString(2, fullPermission);
								for (String key : keys) {
									ps6.setInt(1, userid);
									ps6.setString(2, key);
									ps6.addBatch();
									ps7.setInt(1, userid);
									ps7.setString(2, key);
									ps7.addBatch();
								}
							} else {
								ps2.setString(2, nomalPermission);
								for (String key : keys) {
									ps6.setInt(1, userid);
									ps6.setString(2, key);
									ps6.addBatch();
								}
							}
							ps2.setDouble(3, 0);
							ps2.setDouble(4, 0);
							ps2.setDouble(5, 0);
						}
						ps2.setInt(6, userid);
						ps2.addBatch();
					} else if (!isSuperUser && user.getIsPowerUser() != isPowerUser) {

						ps2.setString(1, "N");

						if (user.getIsPowerUser()) {
							ps2.setString(2, allowences.substring(0, POWERPERMISSIONINDEX)
									+ new String(new byte[] { 1 }) + allowences.substring(POWERPERMISSIONINDEX + 1));
						} else {
							ps2.setString(2, allowences.substring(0, POWERPERMISSIONINDEX)
									+ new String(new byte[] { 3 }) + allowences.substring(POWERPERMISSIONINDEX + 1));
						}
						ps2.setDouble(3, 0);
						ps2.setDouble(4, 0);
						ps2.setDouble(5, 0);
						ps2.setInt(6, userid);
						ps2.addBatch();
					}
					// Every matched user, changed or not, is reset to GROUPS 0 with the same
					// password flags as the INSERT.
					ps3.setInt(1, userid);
					ps3.addBatch();
				}
			}

			findAndRomveUser("B1i", b1users);

			for (B1UserBinding b1user : b1users) {
				String name = b1user.getB1UserName();
				if (logger.isDebugEnabled()) {
					logger.debug("add " + name);
				}

				// New users get their name as both code and display name, a random password, and
				// internalKey as both INTERNAL_K and USERID.
				ps4.setString(1, name);
				ps4.setString(2, name);
				ps4.setString(4, getPassword());
				ps4.setLong(5, internalKey);
				ps4.setLong(6, internalKey);
				if (b1user.getIsSuperUser()) {
					ps4.setString(3, "Y");
					ps4.setString(7, fullPermission);
					for (String key : keys) {
						ps6.setInt(1, (int) internalKey);
						ps6.setString(2, key);
						ps6.addBatch();
						ps7.setInt(1, (int) internalKey);
						ps7.setString(2, key);
						ps7.addBatch();
					}
					ps4.setDouble(8, 100);
					ps4.setDouble(9, 100);
					ps4.setDouble(10, 100);
				} else {
					ps4.setString(3, "N");
					if (b1user.getIsPowerUser()) {
						ps4.setString(7, fullPermission);
						for (String key : keys) {
							ps6.setInt(1, (int) internalKey);
							ps6.setString(2, key);
							ps6.addBatch();
							ps7.setInt(1, (int) internalKey);
							ps7.setString(2, key);
							ps7.addBatch();
						}
					} else {
						ps4.setString(7, nomalPermission);
					}
					ps4.setDouble(8, 0);
					ps4.setDouble(9, 0);
					ps4.setDouble(10, 0);
				}

				// A null support flag counts as not a support user.
				if (b1user.getIsSupportUser() != null && b1user.getIsSupportUser()) {
					ps4.setString(11, "Y");
				} else {
					ps4.setString(11, "N");
				}
				// The subclass must bind parameter 12 (PrsWkCntEb) before addBatch.
				setPrsWkCntEb(ps4);
				ps4.addBatch();

				internalKey++;
			}

			// The order matters: new OUSR rows and all USR3 deletes run before the USR3 inserts,
			// so re-granted keys are deleted first and then inserted once.
			ps2.executeBatch();
			ps3.executeBatch();
			ps4.executeBatch();
			ps6.executeBatch();
			ps7.executeBatch();

			if (logger.isDebugEnabled()) {
				logger.debug("update ONNM set AutoKey of OUSR to " + internalKey);
			}
			// Moves the OUSR AutoKey in ONNM to the next unused key. If no row changes, the whole
			// sync is rolled back.
			ps5 = connection.prepareStatement("UPDATE ONNM SET \"AutoKey\" = ? WHERE \"ObjectCode\"='12'");
			ps5.setLong(1, internalKey);
			boolean result = ps5.executeUpdate() > 0;
			if (result) {
				commitTransaction();
			} else {
				rollbackTransaction();
			}
			return result;
		} catch (SQLException e) {
			rollbackQuietly();
			throw e;
		} finally {
			JDBCUtils.close(st1);
			JDBCUtils.close(st2, rs2);
			JDBCUtils.close(st3, rs3);
			JDBCUtils.close(ps2);
			JDBCUtils.close(ps3);
			JDBCUtils.close(ps4);
			JDBCUtils.close(ps5);
			JDBCUtils.close(ps6);
			JDBCUtils.close(ps7);
			JDBCUtils.close(ps8);
			try {
				// Restores auto-commit on every exit, including the early return false above.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				logger.warn("CompanyDBClientImpl::syncUsersTo::::" + "connection setAutoCommit failed", e);
			}
		}
	}

	/**
	 * Binds parameter 12 (PrsWkCntEb) of the user INSERT in the way each database expects.
	 */
	protected abstract void setPrsWkCntEb(PreparedStatement ps) throws SQLException;

	@Override
	public List<B1UserBinding> retrieveUserList() throws SQLException {
		PreparedStatement sth = null;
		ResultSet rs = null;
		List<B1UserBinding> tenantUserList = new ArrayList<B1UserBinding>();

		try {
			sth = connection.prepareStatement("SELECT \"USERID\", \"USER_CODE\", \"SUPERUSER\" FROM OUSR");
			rs = sth.executeQuery();
			while (rs.next()) {
				B1UserBinding userData = new B1UserBinding();
				userData.setId(rs.getInt("USERID"));
				userData.setB1UserName(rs.getString("USER_CODE"));
				// A null SUPERUSER throws NullPointerException; matching is case-sensitive, unlike
				// isSuperUser.
				userData.setIsSuperUser(rs.getString("SUPERUSER").equals("Y") ? true : false);
				tenantUserList.add(userData);
			}
			return tenantUserList;
		} finally {
			JDBCUtils.close(sth, rs);
		}
	}

	/**
	 * Builds 40 random hex digits from SecureRandom and upper-cases them. Each digit carries 4
	 * bits, 160 bits in all.
	 */
	protected String getPassword() {
		Random r = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			sb.append(Integer.toHexString(r.nextInt(16)));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Finds the first binding whose name matches, ignoring case, and removes it from the list.
	 * Returning right after remove keeps the for-each loop from going on over the changed list. A
	 * null username throws, and a binding with a null name never matches.
	 */
	protected B1UserBinding findAndRomveUser(String username, List<B1UserBinding> b1users) {
		for (B1UserBinding user : b1users) {
			if (username.equalsIgnoreCase(user.getB1UserName())) {
				b1users.remove(user);
				return user;
			}
		}
		return null;
	}
}
