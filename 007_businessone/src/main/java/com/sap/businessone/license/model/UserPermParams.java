/*
 * Serializable bean that carries one user-permission request and its result. The request is the
 * install number, user name, license type name and operation, and the result is a status and a
 * description enum. The accessors only get and set fields, with no validation, so every field
 * stays null until it is set.
 */
package com.sap.businessone.license.model;

import com.sap.businessone.license.enums.Enums;

import java.io.Serializable;

public class UserPermParams implements Serializable {

	/**
	 * With a fixed value, Java serialization does not compute a UID from the class shape, so
	 * streams written before a field change can still be read.
	 */
	private static final long serialVersionUID = 4183238343880955413L;
	
	private String installNo;
	
	private String userName;
	
	private String licenseTypeName;
	
	private Enums.OP_TYPE operate;
	
	private Enums.RESULT_DESCRIPTION description;
	
	private Enums.RESULT_STATUS resultStatus;
	
	
	public Enums.RESULT_DESCRIPTION getDescription() {
		return description;
	}

	public void setDescription(Enums.RESULT_DESCRIPTION description) {
		this.description = description;
	}

	public Enums.RESULT_STATUS getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(Enums.RESULT_STATUS resultStatus) {
		this.resultStatus = resultStatus;
	}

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
