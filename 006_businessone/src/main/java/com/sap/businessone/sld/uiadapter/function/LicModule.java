/*
 * Plain holder for four license-related values, with setters and getters that store and return
 * each field unchanged and do no validation.
 */
package com.sap.businessone.sld.uiadapter.function;

public class LicModule {
	/**
	 * Boxed Integer, so the ID is null until setLicenseServerId is called.
	 */
	private Integer licenseServerId;
	private String installationNo;
	private String licenseType;
	private String sboUserName;

	public void setLicenseServerId(Integer licenseServerId) {
		this.licenseServerId = licenseServerId;
	}
	
	public void setInstallationNo(String installationNo) {
		this.installationNo = installationNo;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setSboUserName(String sboUserName) {
		this.sboUserName = sboUserName;
	}

	public String getInstallationNo() {
		return installationNo;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getSboUserName() {
		return sboUserName;
	}

	public Integer getLicenseServerId() {
		return licenseServerId;
	}
	
}
