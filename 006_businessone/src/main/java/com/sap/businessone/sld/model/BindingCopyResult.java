package com.sap.businessone.sld.model;

import java.util.List;

/**
 * The outcome of copying the user bindings of one database server to another: the users
 * whose bindings were copied and those missing on the target.
 */
public class BindingCopyResult {

	private List<String> userCopied;

	private List<String> userMissing;

	public List<String> getUserCopied() {
		return userCopied;
	}

	public void setUserCopied(List<String> userCopied) {
		this.userCopied = userCopied;
	}

	public List<String> getUserMissing() {
		return userMissing;
	}

	public void setUserMissing(List<String> userMissing) {
		this.userMissing = userMissing;
	}
}
