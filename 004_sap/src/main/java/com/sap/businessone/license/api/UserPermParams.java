/*
 * Serializable holder for one user permission request: an installation number, a user name, a
 * license type name and whether to assign or remove it.
 */
package com.sap.businessone.license.api;

import java.io.Serializable;

public class UserPermParams implements Serializable {
	private static final long serialVersionUID = 4183238343880955413L;
	private String installNo;
	private String userName;
	private String licenseTypeName;
	/**
	 * Holds ASSIGN or REMOVE from Enums.OP_TYPE, and stays null until set.
	 */
	private Enums.OP_TYPE operate;
	public String getInstallNo() {
		return installNo;
	}
	public void setInstallNo(String installNo) {
		this.installNo = installNo;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getLicenseTypeName() {
		return licenseTypeName;
	}
	public void setLicenseTypeName(String licenseTypeName) {
		this.licenseTypeName = licenseTypeName;
	}
	public Enums.OP_TYPE getOperate() {
		return operate;
	}
	public void setOperate(Enums.OP_TYPE operate) {
		this.operate = operate;
	}
	
	
}
