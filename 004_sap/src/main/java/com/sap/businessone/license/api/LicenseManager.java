/*
 * Defines the entry point for license-server operations: listing companies and configured database
 * servers, authenticating site and company users, resolving a Business One data source and reading
 * a user's licensed modules. Callers obtain an implementation through one of the two static
 * factories, passing the license server address and port.
 */
package com.sap.businessone.license.api;

import com.sap.businessone.license.LicenseManagerImpl;
import com.sap.businessone.license.LicenseManagerVersionFilterImpl;
import com.sap.businessone.license.to.ModuleList;

import java.util.List;

public abstract class LicenseManager {
	
	/**
	 * Each factory call builds a new instance; nothing is cached or shared between calls.
	 */
	public static LicenseManager getLicenseManager(String licenseAddr, int licensePort){
		return new LicenseManagerImpl(licenseAddr, licensePort);
	}
	
	public static LicenseManager getLicenseManagerVersionFilter(String licenseAddr, int licensePort){
		return new LicenseManagerVersionFilterImpl(licenseAddr, licensePort);
	}

	public abstract CompanyInfoGroup getCompanyList(String uid, String password) throws LicenseManagerException;

	public  abstract DataSource getB1DataSourceByCompanyUser(String userName, String password, String serverName, String dbUser, String dbPassword, int serverType) throws LicenseManagerException;

	public abstract DataSource getB1DataSourceBySiteUser(String uid, String password, String serverName, String dbUser, String dbPassword, int serverType) throws LicenseManagerException;

	public abstract ServerInfoGroup getConfigedServerList() throws LicenseManagerException;
	
	public abstract  boolean	authSiteUser(String uid, String password) throws LicenseManagerException;

	public abstract boolean authCompanyUser(String userName, String password, String serverName, String dbUser, String dbPassword) throws LicenseManagerException;

	public abstract List<ModuleList.Module> getUserLicensdModule(String userName,String companyID);
}
