/*
 * Holds one Integer mapped to the ID column. It stays null until set and is never checked.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Refers to an existing service layer by its ID.
 */
public class ServiceLayerParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
