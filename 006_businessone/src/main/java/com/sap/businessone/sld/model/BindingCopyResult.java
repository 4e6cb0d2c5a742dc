/*
 * Plain data service value holding two string lists. It is not an entity: it is never persisted,
 * has no id, and does not implement Serializable.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

/**
 * The outcome of copying the user bindings of one database server to another: the users
 * whose bindings were copied and those missing on the target.
 */
public class BindingCopyResult {

	/**
	 * Null until set, so a result built without calling the setter returns null, not an empty
	 * list.
	 */
	@DataServiceColumn(name = "UserCopied")
	private List<String> userCopied;

	@DataServiceColumn(name = "UserMissing")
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
