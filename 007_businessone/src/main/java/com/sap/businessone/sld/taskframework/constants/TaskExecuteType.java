package com.sap.businessone.sld.taskframework.constants;

/**
 * Plain string constants naming the kind of operation a task runs.
 */
public final class TaskExecuteType {
	/**
	 * <b>Internal operation type</b>
	 */
	public static final String InternalOperationType = "InternalOperationType";
	/**
	 * <b>Remote operation type</b>
	 */
	public static final String RemoteOperationType = "RemoteOperationType";
	/**
	 * <b>DB operation type</b>
	 */
	public static final String DBOperationType = "DBOperationType";
}
