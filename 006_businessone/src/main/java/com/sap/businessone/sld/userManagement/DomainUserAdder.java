/*
 * Runs one of two native account operations, adding a user or changing a password, on whatever
 * thread executes run(). A caller first sets the operation and its inputs through the setters,
 * plus Initialize for the adding account's credentials. It then runs the object and reads
 * getLastError for the native return code and getErrMsg for a Java-side failure message. All state
 * lives in instance fields, so one object carries the inputs and results of its most recent run.
 */
package com.sap.businessone.sld.userManagement;

import com.sap.businessone.base.LoadLibrary;
import com.sap.businessone.sld.utils.LogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainUserAdder extends LoadLibrary implements Runnable {

	private static final Logger logger = LoggerFactory
			.getLogger(DomainUserAdder.class);

	/**
	 * Sole library name passed to the LoadLibrary constructor in DomainUserAdder().
	 */
	private static final String API_DLL = "DomainUserAdder";

	enum OperationType {
		ADD_USER, CHANGE_PASSWORD
	}

	/**
	 * Credentials stored here become the first two arguments of addUser in run(); the
	 * password-change path does not use them.
	 */
	public void Initialize(String account, String pwd) {
		this.account = account;
		this.pwd = pwd;
	}

	/**
	 * Empty means no Java-side failure. run() only ever writes this field, so callers reset it to
	 * "" before each run to avoid reading an old message.
	 */
	private String errMsg = "";
	private int lastError = 0;

	public DomainUserAdder() {
		super(new String[] { API_DLL });
	}

	/**
	 * The native methods are synchronized on this instance, so concurrent calls on one adder run
	 * one at a time.
	 */
	private synchronized native int addUser(String uid, String pwd,
			String newUid, String newPwd);
	public synchronized native int verifyUser(String account, String pwd);
	public synchronized native int changePassword(String domain, String userAccount, String oldPassword, String newPassword);
	
	private String newUserAccount;
	private String newUserPwd;
	
	private String account;
	private String pwd;
	
	private String domain;
	private String userAccount;
	private String oldPassword;
	private String newPassword;
	
	private OperationType operation = null; 

	@Override
	public void run() {

		try {
			// lastError is assigned only when a native call returns; after an invalid operation or
			// an exception it keeps the value from the previous run.
			if (operation == OperationType.ADD_USER) {
				lastError = addUser(account, pwd, newUserAccount, newUserPwd);
			} else if (operation == OperationType.CHANGE_PASSWORD) {
				lastError = changePassword(domain, userAccount, oldPassword, newPassword);
			} else {
				errMsg = "Invalid operation type only ADD_USER and CHANGE_PASSWORD are allowed";
				logger.error(errMsg);
			}

		} catch (Exception ex) {
			// Any operation other than ADD_USER is labelled as a password change in the log.
			String operationName = operation == OperationType.ADD_USER ? "Add user" : "Change password";
			String operationAccount = operation == OperationType.ADD_USER ? account : userAccount;
			logger.error(
							LogUtils.getCurMethod() +
							"Operation " + operationName + " failed for user: " + operationAccount + "::",
							ex);
			errMsg = ex.getMessage();
		}

	}

	public int getLastError() {
		return lastError;
	}

	public void setLastError(int lastError) {
		this.lastError = lastError;
	}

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

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public OperationType getOperation() {
		return operation;
	}

	public void setOperation(OperationType operation) {
		this.operation = operation;
	}
}
