/*
 * Status values from NOT_STARTED through MIGRATED, plus CANCELLED, ENABLED and UNKNOWN.
 */
package com.sap.businessone.config;

public enum CompanyStatus {
    NOT_STARTED,
    IN_PROCESS,
    SCHEMA_MIGRATED,
    MIGRATED,
    CANCELLED,
    ENABLED,
    UNKNOWN;
}
