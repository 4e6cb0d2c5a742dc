/*
 * Opens a connector, obtains a checked factory, a license server and a license info handle, then
 * pairs them in a new LicenseService on request. disconnect closes the connector's ORB.
 */
package com.sap.businessone.license.server;

import com.sap.businessone.license.corba.LicenseClientUTFType;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.LicenseServerFactory;
import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.utils.Utils;

public class LicenseServerAdapter {

	private LicenseCorbaServerConnector connector;
	private LicenseServer licenseServer;
	private LicenseInfo licenseInfo;
	private LicenseServerFactory licenseServerFactory;

	/**
	 * The factory must be assigned before getLicenseServer runs, because that method reads the
	 * field. The factory is then asked for a server a second time, after the check inside the
	 * connector.
	 */
	public LicenseServerAdapter(LicenseServerInfo info) {
		connector = new LicenseCorbaServerConnector(info);
		licenseServerFactory = connector
				.getLicenseServerFactory(true);
		licenseServer = getLicenseServer();
		licenseInfo = connector.getLicenseInfo();
	}

	protected LicenseServer getLicenseServer() {
		// The OS comes from Utils.getOs here. Linux gets UTF32 and every other OS gets UTF16.
		if (Utils.getOs() == Enums.OS.Linux) {
			return licenseServerFactory
					.GetLicenseServer(LicenseClientUTFType.LIC_UTF32);
		}
		return licenseServerFactory
				.GetLicenseServer(LicenseClientUTFType.LIC_UTF16);
	}

	public LicenseService getLicenseService() {
		return new LicenseService(licenseServer, licenseInfo);
	}

	public void disconnect() {
		connector.disconnect();
	}

}
