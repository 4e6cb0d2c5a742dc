/*
 * Bridges to a native library loaded under the name DomainUserAdder to verify account credentials
 * and add a new account. Initialize stores the verifying credentials, and the setters store the
 * new account's details. run() passes all four values to the native addUser call. It keeps the
 * return code in lastError and any exception message in errMsg, so the object can run on a
 * separate thread and be inspected after join.
 */
package com.sap.businessone.sld.userManagement;

import com.sap.businessone.base.LoadLibrary;

public class DomainUserAdder extends LoadLibrary implements Runnable {
	private static final String API_DLL = "DomainUserAdder";

	private String errMsg = "";
	private String newUserAccount;
	private String newUserPwd;

	private String account;
	private String pwd;
	/**
	 * Holds the native addUser return code from the most recent run().
	 */
	private int lastError = 0;

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getNewUserAccount() {
		return newUserAccount;
	}

	public void setNewUserAccount(String newUserAccount) {
		this.newUserAccount = newUserAccount;
	}

	public String getNewUserPwd() {
		return newUserPwd;
	}

	public void setNewUserPwd(String newUserPwd) {
		this.newUserPwd = newUserPwd;
	}

	public void Initialize(String account, String pwd) {
		this.account = account;
		this.pwd = pwd;
	}

	public DomainUserAdder() {
		super(new String[] { API_DLL });
	}

	public synchronized native int verifyUser(String account, String pwd);

	private synchronized native int addUser(String account, String pwd,
			String newUserAccount, String newUserPwd);

	public static void main(String[] args) {
		DomainUserAdder adder = new DomainUserAdder();
		adder.verifyUser("sample.admin", "<password>");
	}

	@Override
	public void run() {
		try {
			this.lastError = this.addUser(this.account, this.pwd,
					this.newUserAccount, this.newUserPwd);
		} catch (Exception ex) {
			this.errMsg = ex.getMessage();
		}
	}

	public int getLastError() {
		return lastError;
	}

	public void setLastError(int lastError) {
		this.lastError = lastError;
	}
}
