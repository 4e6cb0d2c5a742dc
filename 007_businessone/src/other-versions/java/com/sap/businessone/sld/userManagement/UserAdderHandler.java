/*
 * Verifies an account once at construction, then adds accounts through DomainUserAdder. The
 * constructor calls verifyUser, and only on a result of 0 does it store the credentials and mark
 * the handler verified; otherwise addUser refuses to run. Each addUser call runs the adder on a
 * new thread, waits for it, and turns any captured error message into an exception; otherwise it
 * returns the native return code.
 */
package com.sap.businessone.sld.userManagement;

public class UserAdderHandler {
	private String account;
	private String pwd;
	public String errMsg;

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

	private DomainUserAdder adder;

	private boolean verified = false;

	public UserAdderHandler(String account, String pwd) {
		adder = new DomainUserAdder();
		int res = -1;
		res = adder.verifyUser(account, pwd);
		if (res == 0) {
			this.account = account;
			this.pwd = pwd;
			adder.Initialize(account, pwd);
			verified = true;
		}
	}

	public int addUser(String newUserAccount, String newUserPwd)
			throws Exception {
		int error = 0;
		if (!verified) {
			throw new Exception("User credentials could not be verified");
		}
		adder.setNewUserAccount(newUserAccount);
		adder.setNewUserPwd(newUserPwd);
		adder.setErrMsg("");
		// the native call runs on its own thread; wait for it to finish
		Thread thread = new Thread(adder, "UserAdderThread");
		thread.start();
		thread.join();
		// errMsg is cleared before the thread starts, so any non-empty value comes from this call.
		if (adder.getErrMsg().compareToIgnoreCase("") != 0) {
			throw new Exception(adder.getErrMsg());
		} else {
			error = adder.getLastError();
		}
		return error;
	}

	public static void main(String[] args) {
		try {
			UserAdderHandler handle = new UserAdderHandler("sample.operator",
					"<password>");
			handle.addUser("sample.newuser", "<new-password>");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		System.exit(0);
	}
}
