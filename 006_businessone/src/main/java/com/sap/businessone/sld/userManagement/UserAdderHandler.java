/*
 * Drives a DomainUserAdder synchronously. Each public operation loads the operation and its inputs
 * into the shared adder, runs it on a new thread and waits for it with join. A non-empty adder
 * error message is turned into an Exception; otherwise the native code is returned. The
 * constructor checks the given credentials first, but only on premise.
 */
package com.sap.businessone.sld.userManagement;

import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAdderHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(UserAdderHandler.class);
	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	private String account;
	private String pwd;
	
	public String errMsg;
	/**
	 * One adder per handler, reused by every call; fields set by an earlier operation stay set on
	 * it.
	 */
	private DomainUserAdder adder = new DomainUserAdder();
	
	public UserAdderHandler() {
		this(null, null);
	}
	
	public UserAdderHandler(String account, String pwd) {
		int res = 0;
		// Off premise the check is skipped and res stays 0, so the credentials are accepted as
		// given.
		if(SystemGlobalSetting.isOnPremise())
		{
			res = adder.verifyUser(account, pwd);
		}
		// On a nonzero result, account and pwd stay null and the adder keeps no credentials for
		// ADD_USER.
		if(res == 0) {
			this.account = account;
			this.pwd = pwd;
			adder.Initialize(account, pwd);
		}

	}
	public int addUser(String newUserAccount, String newUserPwd) throws Exception {
		int error = 0;
		adder.setOperation(DomainUserAdder.OperationType.ADD_USER);
		adder.setNewUserAccount(newUserAccount);
		adder.setNewUserPwd(newUserPwd);
		// Clearing the message first keeps a failure from an earlier call from being thrown again
		// here.
		adder.setErrMsg("");
		Thread thread = new Thread(adder, "UserAdderThread");
		thread.start();
		// join blocks until run() finishes, so the adder's error fields are read only after the
		// native call is done.
		thread.join();
		if(adder.getErrMsg().compareToIgnoreCase("") != 0)	{
			throw new Exception(adder.getErrMsg());
		}
		error = adder.getLastError();
		
		return error;
	}
	
	/**
	 * Changes the password of the given user account.
	 */
	public int changePassword(String domain, String userAccount, String oldPassword, String newPassword) throws Exception {
		int error = 0;
		adder.setOperation(DomainUserAdder.OperationType.CHANGE_PASSWORD);
		adder.setDomain(domain);
		adder.setUserAccount(userAccount);
		adder.setOldPassword(oldPassword);
		adder.setNewPassword(newPassword);
		// Same reset as in addUser, so only a message from this run can raise the exception below.
		adder.setErrMsg("");
		Thread thread = new Thread(adder, "PasswordChangerThread");
		thread.start();
		thread.join();
		if (adder.getErrMsg().compareToIgnoreCase("") != 0) {
			throw new Exception(adder.getErrMsg());
		}
		error = adder.getLastError();

		return error;
	}
	
	/**
	 * Adds one user with fixed credentials, logs and prints any failure, then exits with status 0
	 * whether or not it succeeded.
	 */
	public static void main(String[] args) {
		try {
			UserAdderHandler handle = new UserAdderHandler("example_admin", "<ADMIN_PASSWORD>");
			handle.addUser("example_user", "<NEW_USER_PASSWORD>");
		}catch(Exception ex)
		{
        	logger.error(LogUtils.getCurMethod() + "adding user failed::",ex);
			System.out.println(ex.getMessage());
		}
		System.exit(0);
	}

}
