package com.sap.businessone.odata4j.consumer;

import com.sap.businessone.odata4j.cxf.consumer.ODataCxfClientRequest;
import com.sap.businessone.odata4j.format.FormatType;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Reports the FormatType this client works with and turns its requests into HTTP requests.
 */
public interface ODataClient {
	public FormatType getFormatType();

	public HttpUriRequest getHttpRequest(ODataCxfClientRequest request);
}
