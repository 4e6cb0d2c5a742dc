/*
 * Wraps one Integer bound to the ID column, which the getter and setter pass through unchanged.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Refers to an existing mobile service by its ID.
 */
public class MobileServiceParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
