/*
 * Pairs a resource ID with a free-text string, both bound to named columns through
 * DataServiceColumn.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class ResourceAssignmentParam {
	@DataServiceColumn(name = "ResourceID")
	private Integer resourceID;

	@DataServiceColumn(name = "AdditionData")
	private String additionData;
	
	public Integer getResourceID() {
		return resourceID;
	}

	public void setResourceID(Integer resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * These accessors are named AttachData, but they read and write the additionData field bound
	 * to the AdditionData column.
	 */
	public String getAttachData() {
		return additionData;
	}

	public void setAttachData(String additionData) {
		this.additionData = additionData;
	}

}
