/*
 * Two-string holder mapped to the Type and Description columns, with no logic; each value stays
 * null until its setter is called.
 */
package com.sap.businessone.sld.complextype;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A licence module assigned to a user: its type (the licence server's module name) and description.
 */
public class LicenseModuleParam {

	@DataServiceColumn(name = "Type")
	private String type;

	@DataServiceColumn(name = "Description")
	private String description;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
