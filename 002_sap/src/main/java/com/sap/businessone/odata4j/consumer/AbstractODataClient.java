/*
 * Keeps the format type given at construction and returns it unchanged to callers of the client.
 */
package com.sap.businessone.odata4j.consumer;

import com.sap.businessone.odata4j.format.FormatType;

public abstract class AbstractODataClient implements ODataClient {

	private FormatType formatType;

	protected AbstractODataClient(FormatType formatType) {
		this.formatType = formatType;
	}

	@Override
	public FormatType getFormatType() {
		return this.formatType;
	}
}
