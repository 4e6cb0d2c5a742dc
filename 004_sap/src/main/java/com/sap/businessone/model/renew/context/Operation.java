/*
 * Operations a DeployTask takes; call handles only ACTIVATE and DELETE.
 */
package com.sap.businessone.model.renew.context;

public enum Operation {
    DELETE,
    CREATE,
    UPDATE,
    ACTIVATE
}
