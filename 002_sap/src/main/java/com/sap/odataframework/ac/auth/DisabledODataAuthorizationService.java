/*
 * Used when row access control is off: filtering returns its input unchanged, and authorize and
 * unauthorizeAllForEntity do nothing.
 */
package com.sap.odataframework.ac.auth;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class DisabledODataAuthorizationService implements
        IOdataAuthorizationService {

    @Override
    public Collection<?> filterByAuthorization(Collection<?> values) {
        // The same collection is returned, not a copy.
        return values;
    }

    @Override
    public Object filterByAuthorization(Object value) {
        return value;
    }

    @Override
    public void authorize(Object entity) {
    }

    @Override
    public void unauthorizeAllForEntity(Object entity) {
    }
}
