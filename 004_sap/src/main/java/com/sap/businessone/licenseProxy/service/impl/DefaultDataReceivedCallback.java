/*
 * No-op callback that returns null for both XML and JSON responses; a subclass can override one
 * overload and inherit null for the other.
 */
package com.sap.businessone.licenseProxy.service.impl;

import org.w3c.dom.Document;

public class DefaultDataReceivedCallback<T> implements DataReceivedCallback<T> {

    @Override
    public T received(Document doc) {
        return null;
    }

    @Override
    public T received(String jsonResp) {
        return null;
    }

}
