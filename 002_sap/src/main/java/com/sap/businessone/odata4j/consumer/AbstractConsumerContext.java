/*
 * Base for typed OData requests: subclasses supply the request and the response mapping, and this
 * class turns the request into an HTTP request through the shared client.
 */
package com.sap.businessone.odata4j.consumer;

import com.sap.businessone.odata4j.format.FormatType;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class AbstractConsumerContext<T> implements ODataRequest<T> {
	protected final ODataClient client;
	protected final FormatType formatType;
	/**
	 * Extra headers gather here, and a repeated key keeps the value given last.
	 */
	protected final Map<String, String> headers;

	protected AbstractConsumerContext(ODataClient client,
			FormatType formatType) {
		this.headers = new HashMap<String, String>();
		this.client = client;
		this.formatType = formatType;
	}

	@Override
	public HttpUriRequest getHttpRequest() {
		return client.getHttpRequest(getODataRequest());
	}

	public void addHeaders(Map<String, String> headers) {
		this.headers.putAll(headers);
	}

	public void addHeader(String k, String v) {
		this.headers.put(k, v);
	}

}
