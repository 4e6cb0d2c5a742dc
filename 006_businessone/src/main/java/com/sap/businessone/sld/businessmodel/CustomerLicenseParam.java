/*
 * Holds one customer's license figures for a single license module: the total, quota, assigned and
 * available counts. Every number is a nullable Integer, and this class does not derive or check
 * one figure from the others.
 */
package com.sap.businessone.sld.businessmodel;

public class CustomerLicenseParam {
	private Integer customerId;
	private String licenseModule;
	private Integer total;
	private Integer quota;	
	private Integer assignedNum;
	private Integer availableNum;
	
	public Integer getCustomerId() {
		return customerId;
	}
	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}
	public String getLicenseModule() {
		return licenseModule;
	}
	public void setLicenseModule(String licenseModule) {
		this.licenseModule = licenseModule;
	}
	public Integer getTotal() {
		return total;
	}
	public void setTotal(Integer total) {
		this.total = total;
	}
	public Integer getQuota() {
		return quota;
	}
	public void setQuota(Integer quota) {
		this.quota = quota;
	}
	public Integer getAssignedNum() {
		return assignedNum;
	}
	public void setAssignedNum(Integer assignedNum) {
		this.assignedNum = assignedNum;
	}
	public Integer getAvailableNum() {
		return availableNum;
	}
	public void setAvailableNum(Integer availableNum) {
		this.availableNum = availableNum;
	}
	
}
