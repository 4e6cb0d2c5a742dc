/*
 * Pairs each mail template placeholder with the token it is written as in a template and the kind
 * of data that fills it. toString returns the token text, so a placeholder can be used wherever
 * its text is needed.
 */
package com.sap.businessone.sld.mailer;

public enum TemplatePlaceholders {
    // Default templates placeholders
    _IMAGE_CONTAINER_URL("[%IMAGE_CONTAINER_URL]", PlaceholderType._NoType),
    _MAIL_RECIPIENT("", PlaceholderType._Recipient),
    // Task runner failure notification
    TASK_NOTIFICATION_TASK_ID("[%TASK_ID]", PlaceholderType.Task),
    TASK_NOTIFICATION_DESCRIPTION("[%DESCRIPTION]", PlaceholderType.Task),
    TASK_NOTIFICATION_STATUS("[%STATUS]", PlaceholderType.Task),
    TASK_NOTIFICATION_TASKTYPE("[%TASK_TYPE]", PlaceholderType.Task),;
    
    /**
     * Groups placeholders by source: the underscore types are the default entries, and Task marks
     * values that describe the task in a task notification.
     */
    public enum PlaceholderType {
        _NoType,
        _Recipient,
        Task
    }

    private final String _placeholder;
    private final PlaceholderType _type;

    private TemplatePlaceholders(String placeholder, PlaceholderType type) {
        this._placeholder = placeholder;
        this._type = type;
    }

    @Override
    public String toString() {
        return _placeholder;
    }
    
    public PlaceholderType getType() {
        return _type;
    }    
}
