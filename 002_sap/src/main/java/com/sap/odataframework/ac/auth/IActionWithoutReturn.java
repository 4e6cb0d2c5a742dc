/*
 * A unit of work with no result, run through ISuperAuthorizationService.
 */
package com.sap.odataframework.ac.auth;

public interface IActionWithoutReturn {
    public void execute();
}
