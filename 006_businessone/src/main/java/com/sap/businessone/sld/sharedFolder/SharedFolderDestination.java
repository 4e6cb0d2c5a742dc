/*
 * Carries a shared folder's URI and log-on account between callers, with no validation of the
 * URI's form.
 */
package com.sap.businessone.sld.sharedFolder;

/**
 * Where a shared folder is reached: its URI and the account used to log on to it.
 */
public class SharedFolderDestination {

	private String URI;
	private String loginUserName;
	private String loginUserPassword;

	public String getURI() {
		return URI;
	}

	public void setURI(String uri) {
		this.URI = uri;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getLoginUserPassword() {
		return loginUserPassword;
	}

	public void setLoginUserPassword(String loginUserPassword) {
		this.loginUserPassword = loginUserPassword;
	}

}
