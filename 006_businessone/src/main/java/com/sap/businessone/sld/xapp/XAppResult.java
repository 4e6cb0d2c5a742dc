/*
 * Mutable holder pairing a name kept in duName with a vendor; both stay null until set.
 */
package com.sap.businessone.sld.xapp;

public final class XAppResult {
	
	private String duName;
	private String vendor;
	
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
