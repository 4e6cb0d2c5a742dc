package com.sap.businessone.sld.taskframework.constants;

/**
 * Plain string values. For a failed non-root task, ExecutorTask checks FailAll, then Continue,
 * then Suspend; a root task rolls back whatever its mode.
 */
public final class TaskFailMode {
	/**
	 * <b>Continue mode</b><br/>
	 * In this mode, if part of the the children of the task fail,
	 * the other children will continue to run.
	 */
	public static final String Continue = "Continue";
	
	/**
	 * <b>FailAll mode</b><br/>
	 * In this mode, if part of the the children of the task fail,
	 * all the other children of the task that are not yet operated will be canceled.
	 */
	public static final String FailAll = "FailAll";
	
	/**
	 * <b>Suspend mode</b><br/>
	 * In this mode, if part of the children of the task fail, the task queue
	 * is paused.
	 */
	public static final String Suspend = "Suspend";
}
