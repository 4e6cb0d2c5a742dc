package com.sap.businessone.sld.taskframework.constants;

/**
 * Two plain string values marking which kind of user a task serves.
 */
public final class TaskPermissionType {
	/**
	 * <b>Authorized user</b><br/>
	 * the task is for an authorized user
	 */
	public static final String Authorized = "Authorized";
	
	/**
	 * <b>Unauthorized user</b><br/>
	 * the task is for an unauthorized user
	 */
	public static final String Unauthorized = "Unauthorized";
}
