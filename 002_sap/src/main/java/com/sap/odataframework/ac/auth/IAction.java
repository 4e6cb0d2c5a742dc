/*
 * A unit of work returning a value, run through ISuperAuthorizationService.
 */
package com.sap.odataframework.ac.auth;

public interface IAction<T> {
    public T excute();
}
