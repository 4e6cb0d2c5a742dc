/*
 * Callback that performs one action over an HttpsConnection and returns its result of type T.
 */
package com.sap.businessone.licenseProxy.service.impl;

public interface ActionCallback<T> {

    public T call(HttpsConnection conn);

}
