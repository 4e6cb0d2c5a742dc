/*
 * Holds a database user name and password pair in two fields that can be read and replaced.
 */
package com.sap.businessone.tenant;

public class DBCredential {
	private String dbUser;
	private String dbPwd;

	public DBCredential(String dbUser, String dbPwd) {
		this.dbUser = dbUser;
		this.dbPwd = dbPwd;
	}

	public String getDBUser() {
		return dbUser;
	}

	public void setDBUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDBPwd() {
		return dbPwd;
	}

	public void setDBPwd(String dbPwd) {
		this.dbPwd = dbPwd;
	}

}
