package com.sap.businessone.ext.businessmodel;

/**
 * Holds one customer's license figures for a single license module. Nothing here keeps total,
 * quota, assignedNum and availableNum consistent with each other, so whoever fills this object
 * must do that. Every figure is an Integer and stays null until it is set.
 */
public class CustomerLicenseParam {
	
	/**
	 * @return the customerId
	 */
	public Integer getCustomerId() {
		return customerId;
	}
	/**
	 * @param customerId the customerId to set
	 */
	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}
	/**
	 * @return the licenseModule
	 */
	public String getLicenseModule() {
		return licenseModule;
	}
	/**
	 * @param licenseModule the licenseModule to set
	 */
	public void setLicenseModule(String licenseModule) {
		this.licenseModule = licenseModule;
	}
	/**
	 * @return the total
	 */
	public Integer getTotal() {
		return total;
	}
	/**
	 * @param total the total to set
	 */
	public void setTotal(Integer total) {
		this.total = total;
	}
	/**
	 * @return the quota
	 */
	public Integer getQuota() {
		return quota;
	}
	/**
	 * @param quota the quota to set
	 */
	public void setQuota(Integer quota) {
		this.quota = quota;
	}
	/**
	 * @return the assignedNum
	 */
	public Integer getAssignedNum() {
		return assignedNum;
	}
	/**
	 * @param assignedNum the assignedNum to set
	 */
	public void setAssignedNum(Integer assignedNum) {
		this.assignedNum = assignedNum;
	}
	/**
	 * @return the availableNum
	 */
	public Integer getAvailableNum() {
		return availableNum;
	}
	/**
	 * @param availableNum the availableNum to set
	 */
	public void setAvailableNum(Integer availableNum) {
		this.availableNum = availableNum;
	}
	/**
	 * The fields are declared after their accessors. All of them start as null.
	 */
	private Integer customerId;
	private String licenseModule;
	private Integer total;
	private Integer quota;
	private Integer assignedNum;
	private Integer availableNum;

}
