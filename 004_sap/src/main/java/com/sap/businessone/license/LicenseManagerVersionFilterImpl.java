/*
 * Narrows the company list from the base manager to companies whose version, parsed as an integer,
 * is at least a fixed minimum. Companies with a non-integer version are logged and left out. Any
 * other failure, including one from the base call, is logged and rethrown wrapped in a new
 * LicenseManagerException.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.api.CompanyInfoGroup;
import com.sap.businessone.license.api.LicenseManagerException;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link com.sap.businessone.license.api.LicenseManager LicenseManager} decorator which filter
 * the company list according to the version.
 */
public class LicenseManagerVersionFilterImpl extends LicenseManagerImpl {
	private static final Log logger = LogFactory.getLogger("LicenseManagerVersionFilterImpl");

	/**
	 * Minimum company version kept by getCompanyList.
	 */
	private final int version = 882066;
	private final String versionFile = "version.xml";

	public LicenseManagerVersionFilterImpl(String licenseAddr, int licensePort) throws LicenseManagerException{
		super(licenseAddr, licensePort);
	}

	@Override
	public CompanyInfoGroup getCompanyList(String serverName, String dbType)
			throws LicenseManagerException {
		try{
			CompanyInfoGroup.CompanyInfo[] companies = super
					.getCompanyList(serverName, dbType).getCompanies();
	
			CompanyInfoGroup rlt = new CompanyInfoGroup();
	
			List<CompanyInfoGroup.CompanyInfo> filted = new ArrayList<CompanyInfoGroup.CompanyInfo>();
			logger.debug("filter the company list according to the version");
			for (CompanyInfoGroup.CompanyInfo c : companies) {
				if (logger.isDebugEnabled()) {
					logger.debug(c.toString());
				}
				try {
					int ver = Integer.parseInt(c.getVersion());
					if (filterVersion(ver)) {
						filted.add(c);
					}
				} catch (NumberFormatException e) {
					logger.error("version of company " + c.toString()
							+ "is not integer");
					e.printStackTrace();
				}
				
			}
	
			// The result is a new group holding only the kept companies, in their original order.
			rlt.setCompanies(filted.toArray(new CompanyInfoGroup.CompanyInfo[0]));
			return rlt;
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new LicenseManagerException(e);
		}
		
	}

	/**
	 * Returns true when ver is at least version: 882066 is kept and 882065 is dropped.
	 */
	private boolean filterVersion(int ver) {
		if (version > ver) {
			return false;
		} else {
			return true;
		}
	}

	public int getVersion() {
		return version;
	}

	private String getConfVersionFile() {
		return System.getProperty("catalina.home") + File.separator + "conf"
				+ File.separator + versionFile;
	}
}
