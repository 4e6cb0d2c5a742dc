package com.sap.businessone.ext.xapp;

/**
 * Models the XAPP DU name and vendor info.
 *
 */
public final class XAppResult {

	/**
	 * DU package name info.
	 */
	private String duName;

	/**
	 * DU vendor info.
	 */
	private String vendor;

	/**
	 * Both fields stay null until set. A manifest without the matching key line leaves that field
	 * null.
	 */
	public String getDuName() {
		return duName;
	}

	public void setDuName(String duName) {
		this.duName = duName;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

}
