/*
 * Runs the common-database operations with plain JDBC over one connection given at construction;
 * subclasses supply only the stored-procedure call text. Each method opens its own statement and
 * result set and closes them in finally, while the connection stays open until disconnect. The
 * queries read fixed tables: SCAB for the installer archive, SLSC and SLSD for charts of account
 * and localizations, SINF for the version, SLIC for licence data and SRGC for registered
 * companies.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.dboperation.DataConvJNI;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonDBClientGenericImpl implements CommonDBClient {
	
	private static Logger logger = LoggerFactory.getLogger(CommonDBClientGenericImpl.class);
	
	/**
	 * Shared with subclasses; it becomes null after disconnect, and the query methods cannot be
	 * used after that.
	 */
	protected Connection connection = null;
	
	public CommonDBClientGenericImpl(Connection connection) {
		this.connection = connection;
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#doExtractFromCommonDB(java.io.File)
	 */
	@Override
	public void doExtractFromCommonDB(File folderFile) 
			throws SQLException, IOException {
		Statement stmt = null;
		ResultSet rs = null;
		ZipInputStream zis = null;
		try {
			// A target folder whose path ends in SBOClientInstaller64 reads the ApplCab64 column;
			// a null folder or any other path keeps ApplCab.
			String cabName = "ApplCab";
			if (folderFile != null
					&& folderFile.getPath().endsWith("SBOClientInstaller64")) {
				cabName = "ApplCab64";
			}
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"" + cabName + "\" FROM SCAB");		
			// Only the first SCAB row is read; an empty table throws RuntimeException before
			// anything is unzipped.
			if(rs.next()){
				zis = new ZipInputStream(rs.getBinaryStream(1));
			}else{
				throw new RuntimeException("No SBO client installer data");
			}
			
			FileUtil.unzipFile(zis, folderFile);
			
		} finally {
			JDBCUtils.close(stmt, rs);
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					logger.warn("::MSSQLCommonDBClientImpl::doExtractFromCommonDB::folderFile:{}::ZipInputStream close failed", folderFile, e);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#disconnect()
	 */
	@Override
	public void disconnect() throws SQLException {
		if (null != connection) {
			connection.close();
			connection = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#getChartOfAccountList(java.lang.String)
	 */
	@Override
	public List<String> getChartOfAccountList(String localization)
			throws SQLException {
		List<String> chartOfAccountList = new ArrayList<String>();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = connection
						.prepareStatement("SELECT \"Code\", \"Name\" FROM SLSC WHERE \"LocCode\"=? and \"Type\"='C'");
				ps.setString(1, localization);
				rs = ps.executeQuery();
				while (rs.next()) {
					// Each entry joins code and name with a comma, for example Code "A1" and Name
					// "Std" give "A1,Std"; a null column appears as the text null.
					chartOfAccountList
							.add(rs.getString(1) + "," + rs.getString(2));
				}
			} finally {
				JDBCUtils.close(ps, rs);
			}
		return chartOfAccountList;
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#getLocalizationList()
	 */
	@Override
	public List<String> getLocalizationList() throws SQLException {
		List<String> localizationList = new ArrayList<String>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"Code\", \"Name\" FROM SLSD");
			while (rs.next()) {
				localizationList
						.add(rs.getString(1) + "," + rs.getString(2));
			}

		} finally {
			JDBCUtils.close(stmt, rs);
		}
		return localizationList;
	}

	protected abstract	String getSPCommand4RefreshCompanyList();

	
	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#refreshCompanyList()
	 */
	@Override
	public void refreshCompanyList() throws SQLException {
		CallableStatement sth = null;
		try {
			// The subclass supplies the call text, so this method runs the dialect-specific form
			// of the same refresh procedure.
			sth = connection.prepareCall(getSPCommand4RefreshCompanyList());
			sth.execute();
		} finally {
			JDBCUtils.close(sth);
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#retrieveCommonVersion()
	 */
	@Override
	public String retrieveCommonVersion()
			throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"Version\", \"PatchLevel\" FROM SINF");
			String commonVersion = null;
			String patchLevel = null;
			// With no SINF row, both values stay null and the method returns null.
			if (rs.next()) {
				commonVersion = String.valueOf(rs.getInt(1));
				patchLevel = rs.getString(2);
			}
			if (logger.isInfoEnabled()) {
				logger.info("commonVersion=" + commonVersion + ", patchLevel="
						+ patchLevel);
			}
			// Values shorter than three characters return null, because the dot is inserted after
			// the third character.
			if (commonVersion==null || commonVersion.length() < 3) {
				return null;
			}
			
			// Worked example: Version 910000 and PatchLevel 5 become "910.000" and then
			// "910.000.5".
			commonVersion = new StringBuffer(commonVersion).insert(3, '.')
					.append('.').append(patchLevel).toString();
			return commonVersion;
		} finally {
			JDBCUtils.close(stmt, rs);
		}

	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#getRemainingDays()
	 */
	@Override
	public int getRemainingDays() throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT \"AliasUpd\" FROM SLIC");
			// Returns -1 when SLIC has no row; otherwise the Base64-decoded first column goes to
			// the native DataConvJNI call together with the current time in milliseconds.
			if (!rs.next()) {
				return -1;
			}
			return (new DataConvJNI().getRemainDays(
					Base64.decodeBase64(rs.getString(1)), 31,
					System.currentTimeMillis()));
		} finally {
			JDBCUtils.close(stmt, rs);
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.dbconnection.CommonDBClient#getCompanyList()
	 */
	@Override
	public List<CompanyDB> getCompanyList() throws SQLException {
		PreparedStatement sth = null;
		ResultSet rs = null;
		List<CompanyDB> companyDBList = new ArrayList<CompanyDB>();
		try {
			sth = connection
					.prepareStatement("SELECT SRGC.\"cmpName\", SRGC.\"dbName\", SRGC.\"LOC\", SRGC.\"versStr\", SLSD.\"Code\" FROM SRGC LEFT JOIN SLSD ON SRGC.\"LOC\"=SLSD.\"Name\"");
			rs = sth.executeQuery();
			while (rs.next()) {
				CompanyDB c = new CompanyDB();
				c.setCompanyName(rs.getString("cmpName"));
				c.setName(rs.getString("dbName"));
				c.setLocalization(rs.getString("Code"));
				c.setVersion(rs.getString("versStr"));
				companyDBList.add(c);
			}
			
			return companyDBList;
		} finally {
			JDBCUtils.close(sth, rs);
		}
	}
	
}
