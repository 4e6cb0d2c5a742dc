package com.sap.businessone.odata4j.cxf.consumer;

/**
 * A request of the OData client, as the client turns it into an HTTP request.
 */
public interface ODataCxfClientRequest {
}
