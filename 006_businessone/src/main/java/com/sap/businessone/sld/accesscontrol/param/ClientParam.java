/*
 * OData parameter holder with a single string mapped to the ImpersonatedUser column.
 */
package com.sap.businessone.sld.accesscontrol.param;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Parameter of GetCurrentUserInfo: the user an administrator acts for, if any.
 */
public class ClientParam {

	/**
	 * Stays null unless the setter is called, which is the case where no user is impersonated.
	 */
	@DataServiceColumn(name = "ImpersonatedUser")
	private String impersonatedUser;

	public String getImpersonatedUser() {
		return impersonatedUser;
	}

	public void setImpersonatedUser(String impersonatedUser) {
		this.impersonatedUser = impersonatedUser;
	}
}
