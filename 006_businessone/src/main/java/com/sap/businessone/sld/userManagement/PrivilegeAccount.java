/*
 * Holds a domain account name and password fixed by the constructor, plus a flag set later. It
 * implements Serializable, so all three fields are written when the object is serialized.
 */
package com.sap.businessone.sld.userManagement;

import java.io.Serializable;

/**
 * Domain account with the rights to manage domain users and groups. It is kept in the HTTP
 * session, together with whether the user asked to remember it.
 */
public class PrivilegeAccount implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized copies readable after class changes that leave the
	 * fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String account;
	private String password;
	/**
	 * Boxed Boolean, so it stays null until setRememberCredencial runs.
	 */
	private Boolean rememberCredencial;

	public PrivilegeAccount(String account, String password) {
		this.account = account;
		this.password = password;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public void setRememberCredencial(Boolean rememberCredencial) {
		this.rememberCredencial = rememberCredencial;
	}
}
