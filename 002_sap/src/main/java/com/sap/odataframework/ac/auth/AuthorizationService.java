/*
 * Exposes both authorization services and whether row access control is on.
 */
package com.sap.odataframework.ac.auth;

public interface AuthorizationService {
    ISuperAuthorizationService getSuperAuthorizationService();
    
    IOdataAuthorizationService getOdataAuthorizationService();
    
    boolean isEnabled();
}
