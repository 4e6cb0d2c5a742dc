/*
 * Carries a database server instance's shared folder settings between callers as plain strings,
 * with no persistence mapping and no checks. Only hasPath holds any logic.
 */
package com.sap.businessone.sld.model.sharedFolder;

import org.apache.commons.lang.StringUtils;

/**
 * Shared folder settings of a database server instance: whether logs are written there, its path
 * and the account that reaches it.
 */
public class ShareFolderParam {

	/**
	 * Kept as a String, not a boolean; this class neither checks nor converts its value.
	 */
	private String logEnabled;

	private String path;

	private String userName;

	private String userPassword;

	public String getLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(String logEnabled) {
		this.logEnabled = logEnabled;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * True for any non-null, non-empty value; a path made only of blanks still counts, since
	 * isNotEmpty does not trim.
	 */
	public boolean hasPath() {
		return StringUtils.isNotEmpty(path);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

}
