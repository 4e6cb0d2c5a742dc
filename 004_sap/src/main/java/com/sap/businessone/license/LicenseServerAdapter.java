/*
 * Holds one CORBA connection to a license server and the two remote objects a LicenseService
 * needs. The constructor connects, resolves the factory, requests a license server for the local
 * OS's character width and resolves the license info servant, in that order, so a failure at any
 * step throws before an adapter exists. disconnect shuts the shared ORB, which ends every service
 * built from this adapter.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.corba.LicenseClientUTFType;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.LicenseServerFactory;

public class LicenseServerAdapter {
	
	private LicenseCorbaServerConnector connector;
	private LicenseServer licenseServer;
	private LicenseInfo licenseInfo;
	private LicenseServerFactory licenseServerFactory;
	
	public LicenseServerAdapter(LicenseServerInfo info) {
		connector = new LicenseCorbaServerConnector(info);
		licenseServerFactory = connector.getLicenseServerFactory(true);
		licenseServer = getLicenseServer();
		licenseInfo = connector.getLicenseInfo();
	}
	
	protected LicenseServer getLicenseServer(){
		//check the OS
		if(Utils.getOs() == Enums.OS.Linux)
			return licenseServerFactory.GetLicenseServer(LicenseClientUTFType.LIC_UTF32);
		else
			return licenseServerFactory.GetLicenseServer(LicenseClientUTFType.LIC_UTF16);
	}
	
	public LicenseService getLicenseService(){
		return new LicenseService(licenseServer, licenseInfo, this);
	}
	public void disconnect(){
		connector.disconnect();
	}
	
}
