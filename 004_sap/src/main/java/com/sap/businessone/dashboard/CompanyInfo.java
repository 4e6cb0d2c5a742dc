/*
 * Immutable description of one company database on one configured source server, with server id
 * and database name as its identity for equality and hashing. The static getCompanyList methods
 * build these from the license manager's company list: the no-argument form walks every server id
 * from SourceDBConfig and concatenates each server's results. Entries whose version text does not
 * parse as an integer are logged and left out.
 */
package com.sap.businessone.dashboard;

import com.sap.businessone.config.SourceDBConfig;
import com.sap.businessone.licenseProxy.service.LicenseManager;
import com.sap.businessone.licenseProxy.service.LicenseManagerFactory;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CompanyInfo {
	private static final Log logger = LogFactory.getLogger("CompanyInfo");
	private int m_sid;
	private String m_companyDB;
	private String m_companyName;
	private int m_version;
	
	public CompanyInfo(int sid, String companyDB, String companyName, int version) {
		this.m_sid = sid;
		this.m_companyDB = companyDB;
		this.m_companyName = companyName;
		this.m_version = version;
	}
	
	public int getServerID() {
		return this.m_sid;
	}

	public String getCompanyDB() {
		return this.m_companyDB;
	}
	
	public String getCompanyName() {
		return this.m_companyName;
	}
	
	public int getVersion() {
		return this.m_version;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The hash mixes only the server id and database name, matching equals; for example sid 2
		// with a null database name gives 31*2+0 = 62.
		int result = m_sid;
		result = prime * result + ((m_companyDB == null) ? 0 : m_companyDB.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if(!(other instanceof CompanyInfo))
			return false;
		
		CompanyInfo o = (CompanyInfo)other;
		// Name and version are ignored, so two entries for the same server and database are equal
		// even if their names or versions differ.
		return m_companyDB.equals(o.m_companyDB) && m_sid == o.m_sid;
	}
	
	public static List<CompanyInfo> getCompanyList() throws SQLException {
		List<CompanyInfo> totalAvailableCompList = new ArrayList<CompanyInfo>();
		SourceDBConfig srcDBConfig = new SourceDBConfig();
		List<Integer> sidList = srcDBConfig.getServerIDList();
		for(Integer sid : sidList) {
			List<CompanyInfo> tempCompList = getCompanyList(sid.intValue());
			totalAvailableCompList.addAll(tempCompList);
		}
		return totalAvailableCompList;
	}
	
	public static List<CompanyInfo> getCompanyList(int sid) throws SQLException {
		SourceDBConfig srcDBConfig = new SourceDBConfig();
		String serverName = srcDBConfig.getSrvName(sid);
		int port = srcDBConfig.getSrvPort(sid);
		String dbType = srcDBConfig.getSrvType(sid).name();

		List<CompanyInfo> companies = new ArrayList<CompanyInfo>();
		LicenseManager lm = LicenseManagerFactory.getLicenseManager();
		// HANA servers are addressed as "name:port" (server "host", port 30015 gives
		// "host:30015"), while other server types pass the bare name.
		if(SourceDBConfig.ServerType.HANADB.name().equals(dbType))
			serverName = serverName + ":" + port;
		List<com.sap.businessone.licenseProxy.model.CompanyInfo> companyList = lm.getCompanyList(serverName, dbType);
		for(com.sap.businessone.licenseProxy.model.CompanyInfo company : companyList) {
			try {
				String companyDB = company.getDbName();
				String companyName = company.getName();
				int companyVer = Integer.parseInt(company.getVersion());
				companies.add(new CompanyInfo(sid, companyDB, companyName, companyVer));
			} catch (NumberFormatException e) {
				logger.error(String.format("server id: %d, company name:%s, company db: %s, company version: %s", sid, company.getName(), company.getDbName(), company.getVersion()));
			}
		}
		return companies;
	}
}
