/*
 * Single Integer bound to the ID column, which TenantParam nests under the SBOSharedFolder column.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Refers to an existing SBO shared folder of a tenant by its ID.
 */
public class SBOSharedFolderParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
