/*
 * String status values for tasks; the executor classes pass them to TaskUtil.changeTaskStatus and
 * compare with TaskUtil.isTaskInStatus, so the string value, not the constant name, is what those
 * calls receive.
 */
package com.sap.businessone.sld.taskframework.constants;

/**
 * In the executor code a root task that finishes without error moves to Committing rather than
 * Successful, and a failed root task moves to Rollback; other failures end as Failed or Cancelled.
 */
public final class TaskStatus {
    
    /**
     * <b>Successful mode</b><br/>
     */
    public static final String Successful = "Successful";
    
    /**
     * <b>Failed mode</b><br/>
     */
    public static final String Failed = "Failed";
    
    /**
     * <b>Cancelled mode</b><br/>
     */
    public static final String Cancelled = "Cancelled";
    
    /**
     * <b>Processing mode</b><br/>
     */
    public static final String Processing = "Processing";
    
    /**
     * <b>Pending mode</b><br/>
     */
    public static final String Pending = "Pending";
    
    /**
     * <b>Paused mode</b><br/>
     */
    public static final String Paused = "Paused";
    
    /**
     * <b>Rollback mode</b><br/>
     */
    public static final String Rollback = "Rollback";
    
    /**
     * <b>WaitingForWorkstation mode</b><br/>
     */
    public static final String WaitingForWorkstation = "WaitingForWorkstation";
    
    /**
     * <b>Committing mode</b><br/>
     */
    public static final String Committing = "Committing";
    
    /**
     * <b>WaitingForApproval mode</b><br/>
     */
    public static final String WaitingForApproval = "WaitingForApproval";
    
    /**
     * <b>Rejected mode</b><br/>
     */
    public static final String Rejected = "Rejected";
    
}
