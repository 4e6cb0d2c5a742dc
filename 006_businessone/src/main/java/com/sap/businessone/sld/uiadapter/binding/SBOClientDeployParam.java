/*
 * Holds a destination path, a license server setting and a force-update flag, each bound to a
 * named column through DataServiceColumn.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class SBOClientDeployParam {
	/**
	 * Preset to a Windows install directory, so an instance keeps this path unless setDestPath
	 * replaces it.
	 */
	@DataServiceColumn(name = "DestPath")
	private String destPath = "C:\\Program Files (x86)\\SAP\\SAP Business One";
	
	@DataServiceColumn(name = "LicenseServer")
	private LicenseServerParam licenseServer;
	
	/**
	 * This is a boxed Boolean left null until set, so readers must handle null as well as true and
	 * false.
	 */
	@DataServiceColumn(name = "ForceUpdate")
	private Boolean forceUpdate;

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public LicenseServerParam getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(LicenseServerParam licenseServer) {
		this.licenseServer = licenseServer;
	}
	
	public Boolean getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(Boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
