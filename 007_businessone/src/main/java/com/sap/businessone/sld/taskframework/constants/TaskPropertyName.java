package com.sap.businessone.sld.taskframework.constants;

/**
 * Property names stored as plain strings. Each value equals its field name, so changing a value
 * breaks lookup of properties saved under the old name.
 */
public final class TaskPropertyName {
    /**
     * indicates the task name.
     */
    public static final String TaskOperationName = "TaskOperationName";

    /**
     * indicates the service request URI originated this task.
     */
    public static final String ServiceRequestURI = "ServiceRequestURI";
    
    /**
     * indicates the service request ID originated this task.
     */
    public static final String ServiceRequestID = "ServiceRequestID";
    
    /**
     * indicates the service request Type originated this task.
     */
    public static final String ServiceRequestType = "ServiceRequestType";
    
    
    public static final String UnmanagedTransaction = "UnmanagedTransaction";
    
    public static final String Concurrency = "Concurrency";
    
}
