/*
 * Decides whether a user holds a license that admits them. It resolves the user's company from the
 * company configuration, reads the installation number from that company's database, and asks the
 * license manager for the modules licensed to the user under that number. It succeeds when any
 * module's key type is in a fixed allow list. Every lookup failure ends in false rather than an
 * exception.
 */
package com.sap.businessone.login;

import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.licenseProxy.model.Module;
import com.sap.businessone.licenseProxy.service.LicenseManagerFactory;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseValidator {

	private static final Log logger = LogFactory.getLogger(LicenseValidator.class);
	
	/**
	 * Key types that admit a user; any one of them is enough. The list is filled once when the
	 * class loads and is never changed afterwards.
	 */
	private static List<String> allowedModules = new ArrayList<String>();
	static {
		allowedModules.add("B1STARTER");
		allowedModules.add("PROFESSIONAL");

		allowedModules.add("CRM-LTD");
		allowedModules.add("FINANCIALS-LTD");
		allowedModules.add("LOGISTICS-LTD");
		allowedModules.add("CRM");
		allowedModules.add("SERVICE");
	}

	public static boolean hasValidateLicense(IMCCUser imccUser) {
		// These assertions run outside the try block, so anything they throw reaches the caller
		// instead of turning into false.
		Assert.notNull(imccUser);
		Assert.notNull(imccUser.getCompany());
		Assert.notNull(imccUser.getUserName());

		try {
			CompanyConfig compConfig = new CompanyConfig();
			Map<String, String> companyInfo = compConfig.getCompanyInfoBySchema(imccUser.getCompany());
			if (companyInfo == null || companyInfo.size() == 0) {
				return false;
			}
			String company = companyInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.COMPANYNAME.name());
			int sid = Integer.valueOf(companyInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name()));
			// A null install number covers both an empty table and a database error, which
			// getCompanyInstallNo only logs.
			String installNo = getCompanyInstallNo(sid, company);
			if (installNo == null) {
				logger.error("Can't find install No. in company DB;"
						+ "Login company [" + imccUser.getCompany() + "] failed");
				return false;
			}
			
			if(logger.isDebugEnabled()) {
				logger.debug("Install No. retrieved from company DB is: " + installNo);
			}
			
			List<Module> modules = LicenseManagerFactory.getLicenseManager().getUserLicensdModule(imccUser.getUserName(), installNo);
			if (modules == null || modules.isEmpty()) {
				logger.warn(
						"There is NO license configured for User[" + imccUser + "]");
				return false;
			}
			// The loop stops at the first allowed key type and ignores the others, so a user
			// holding only modules outside the list ends in the warning below.
			for (Module m : modules) {
				if(logger.isDebugEnabled()) {
					logger.debug("module: " + m.getKeyType());
				}
				if (allowedModules.contains(m.getKeyType())) {
					if(logger.isDebugEnabled()) {
						logger.debug("User[" + imccUser + "] has sufficient license for Analytic Services;"
								+ "Login company ["+ imccUser.getCompany() + "] successfully");
					}
					return true;
				}
			}
				
		} catch (Exception e1) {
			logger.error("Can't retrieve license list from SLD", e1);
			return false;
		}

		logger.warn(
				"User[" + imccUser.getName() + "] does not have sufficient license for Analytic Services;"
						+ "Login company ["+ imccUser.getCompany() + "] failed");
		
		return false;
	}

	private static String getCompanyInstallNo(int sid, String companyName) {
		// Only the first returned row is used; its InstallNo is returned, or null when there are
		// no rows or the query fails.
		String sql = "select top 1 InstallNo from CINF";
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = DataSourceManager.getSQLServerConnection(sid, companyName);
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			logger.error("Error on retrieving InstallNo from SQL server [" + sid + "]" + " for company[" + companyName
					+ "]");
		} finally {
			// The connection, statement and result set are always released here, even after the
			// early return inside the try.
			JDBCUtil.close(con, stmt, rs);
		}
		return null;
	}
}
