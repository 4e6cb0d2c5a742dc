/*
 * Describes one user account bound to a CompanyInfo, with super-user and power-user flags that can
 * be set from booleans or from text codes.
 */
package com.sap.businessone.licenseProxy.model;

public class SBOUserInfo {
	private String sboUserName;
    private boolean isSuperUser;
    private boolean isPowerUser;
    private CompanyInfo bindingCompany;
    
	public String getSBOUserName() {
		return sboUserName;
	}
	public void setSBOUserName(String sboUserName) {
		this.sboUserName = sboUserName;
	}
	public boolean isSuperUser() {
		return isSuperUser;
	}
	public void setSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}
	public void setSuperUser(String isSuperUser) {
		this.isSuperUser = getBooleanValue(isSuperUser);
	}
	public boolean isPowerUser() {
		return isPowerUser;
	}
	public void setPowerUser(boolean isPowerUser) {
		this.isPowerUser = isPowerUser;
	}
	public void setPowerUser(String isPowerUser) {
		this.isPowerUser = getBooleanValue(isPowerUser);
	}
	public CompanyInfo getBindingCompany() {
		return bindingCompany;
	}
	public void setBindingCompany(CompanyInfo bindingCompany) {
		this.bindingCompany = bindingCompany;
	}
	/**
	 * Null gives false. "Y" or "yes" gives true and "N" or "No" gives false, all case-insensitive.
	 * Any other text goes to Boolean.valueOf, which is true only for "true" in any case, so "1" or
	 * "" gives false.
	 */
	private boolean getBooleanValue(String strVal){
		if(strVal==null){return false;}
		if(strVal.equalsIgnoreCase("Y")||strVal.equalsIgnoreCase("yes")){return true;}
		if(strVal.equalsIgnoreCase("N")||strVal.equalsIgnoreCase("No")){return false;}
		try{
			return Boolean.valueOf(strVal);
		}catch(Exception e){
			return false;
		}
	}
}
