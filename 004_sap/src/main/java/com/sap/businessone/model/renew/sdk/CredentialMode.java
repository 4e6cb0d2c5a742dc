/*
 * Chooses tenant or super-admin database credentials for the SDK inputs.
 */
package com.sap.businessone.model.renew.sdk;

public enum CredentialMode {
    TENANT_ISOLATED,
    SUPER_DB_ADMIN;
}
