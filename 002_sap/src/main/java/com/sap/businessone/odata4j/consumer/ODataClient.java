package com.sap.businessone.odata4j.consumer;

import com.sap.businessone.odata4j.format.FormatType;

/**
 * Reports the FormatType this client works with.
 */
public interface ODataClient {
	public FormatType getFormatType();
}
