/*
 * Immutable set of a user name, a password and a trusted-connection flag, fixed once in the
 * constructor and only read afterwards; nothing is validated, so either string may be null.
 */
package com.sap.businessone.license;

/**
 * Database credentials of a company as handed out by the licence server.
 */
public class CompanyCredential {
	private final String userName;
	private final String password;
	private final boolean useTrusted;

	public CompanyCredential(String userName, String password, boolean useTrusted) {
		this.userName = userName;
		this.password = password;
		this.useTrusted = useTrusted;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * True when the database is to be reached with a trusted (Windows) connection.
	 */
	public boolean isUseTrusted() {
		return useTrusted;
	}
}
