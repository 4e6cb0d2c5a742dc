/*
 * Holds one logged-on user's details as plain text values. It is a plain class, not a JPA entity,
 * so nothing persists it and it has no id. Each field gets a data-service name through
 * @DataServiceColumn, and callers fill it through the setters.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A company user logged on to a company database, as the usage list shows it.
 */
public class SBOLoginUserView {

	/**
	 * No constructor sets any field, so each one stays null until its setter is called.
	 */
	@DataServiceColumn(name = "UserCode")
	private String userCode;

	@DataServiceColumn(name = "LoginUserName")
	private String loginUserName;

	@DataServiceColumn(name = "LoginCompany")
	private String loginCompany;

	@DataServiceColumn(name = "ClientName")
	private String clientName;

	@DataServiceColumn(name = "ClientAddress")
	private String clientAddress;

	/**
	 * The login time and the activated duration are held as strings, so whoever fills them decides
	 * their format, and they compare as text, not as times.
	 */
	@DataServiceColumn(name = "LoginTime")
	private String loginTime;

	@DataServiceColumn(name = "ActivatedDuration")
	private String activatedDuration;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getLoginCompany() {
		return loginCompany;
	}

	public void setLoginCompany(String loginCompany) {
		this.loginCompany = loginCompany;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getActivatedDuration() {
		return activatedDuration;
	}

	public void setActivatedDuration(String activatedDuration) {
		this.activatedDuration = activatedDuration;
	}
}
