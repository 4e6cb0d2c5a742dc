/*
 * Contract for one OData call: build the request, turn it into an HTTP request, and map the reply
 * to a typed result.
 */
package com.sap.businessone.odata4j.consumer;

import com.sap.businessone.odata4j.cxf.consumer.ODataCxfClientRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface ODataRequest<T> {

	ODataCxfClientRequest getODataRequest();

	T getODataResponse(HttpResponse httpResponse);

	HttpUriRequest getHttpRequest();

}
