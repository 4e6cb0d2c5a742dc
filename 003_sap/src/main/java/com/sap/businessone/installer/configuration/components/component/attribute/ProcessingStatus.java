/*
 * Outcome of a processing step, declared from UNKNOWN to FAIL.
 */
package com.sap.businessone.installer.configuration.components.component.attribute;

public enum ProcessingStatus
{
    UNKNOWN,
    SKIPPED,
    SUCCESS,
    WARNING,
    FAIL
}
