/*
 * Callback that turns a received response, either a parsed XML document or a raw JSON string, into
 * a result of type T.
 */
package com.sap.businessone.licenseProxy.service.impl;

import org.w3c.dom.Document;

public interface DataReceivedCallback<T> {

    public T received(Document doc);

    public T received(String jsonResp);

}
