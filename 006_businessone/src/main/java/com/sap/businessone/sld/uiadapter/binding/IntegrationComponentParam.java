/*
 * Carries one Integer bound to the ID column, null until set. The setter performs no range or
 * existence check.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Refers to an existing integration component (B1i server) by its ID.
 */
public class IntegrationComponentParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
