/*
 * Operations the OData layer calls to filter values and to authorize or unauthorize entities.
 */
package com.sap.odataframework.ac.auth;

import java.util.Collection;

public interface IOdataAuthorizationService {

    Collection<?> filterByAuthorization(Collection<?> all);

    Object filterByAuthorization(Object obj);

    void authorize(Object obj);

    void unauthorizeAllForEntity(Object obj);

}
