/*
 * Binds two string columns, UserName and Password, to fields that start null. Each value is stored
 * and returned exactly as given, with no trimming or check.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * The account the client agent service runs under on the machines of a service unit.
 */
public class ClientAgentServiceAccountParam {

	@DataServiceColumn(name = "UserName")
	private String userName;

	@DataServiceColumn(name = "Password")
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
