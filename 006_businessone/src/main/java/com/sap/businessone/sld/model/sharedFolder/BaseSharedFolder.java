/*
 * Gives the shared-folder storages a common BaseObject base that also meets the Monitorable
 * contract, so the monitors can treat them alike. The account fields carry no persistence
 * annotations, so on their own they are held only in memory.
 */
package com.sap.businessone.sld.model.sharedFolder;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.sld.monitor.Monitorable;

/**
 * Base of the storages that live in a shared folder. The monitors read their id and monitoring
 * state; the log-on account is kept here for storages that don't store one of their own, and the
 * storages with an account column override the accessors.
 */
public abstract class BaseSharedFolder extends BaseObject implements Monitorable {

	private static final long serialVersionUID = 1L;

	private String userName;

	private String userPassword;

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
