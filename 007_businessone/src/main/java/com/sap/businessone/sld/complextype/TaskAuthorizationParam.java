/*
 * Plain bean holding a task type id and a permission type string, each field tagged with a
 * DataServiceColumn name that is its property name starting with a capital.
 */
package com.sap.businessone.sld.complextype;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class TaskAuthorizationParam {
	
	@DataServiceColumn(name = "TaskTypeID")
    private Integer taskTypeID;
	
	@DataServiceColumn(name = "PermissionType")
    private String permissionType;

	public Integer getTaskTypeID() {
		return taskTypeID;
	}

	public void setTaskTypeID(Integer taskTypeID) {
		this.taskTypeID = taskTypeID;
	}

	public String getPermissionType() {
		return permissionType;
	}

	public void setPermissionType(String permissionType) {
		this.permissionType = permissionType;
	}

}
