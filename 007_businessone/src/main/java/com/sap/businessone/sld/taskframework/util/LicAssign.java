/*
 * Plain mutable holder for an install number, a license type name and a user code; each field is
 * read and written through its own getter and setter, with no checks.
 */
package com.sap.businessone.sld.taskframework.util;

public class LicAssign {
	private String installNo;
	private String licenseTypeName;
	private String sboUserCode;

	public String getInstallNo() {
		return installNo;
	}

	public void setInstallNo(String installNo) {
		this.installNo = installNo;
	}

	public String getLicenseTypeName() {
		return licenseTypeName;
	}

	public void setLicenseTypeName(String licenseTypeName) {
		this.licenseTypeName = licenseTypeName;
	}

	public String getSboUserCode() {
		return sboUserCode;
	}

	public void setSboUserCode(String sboUserCode) {
		this.sboUserCode = sboUserCode;
	}
	
	
}
