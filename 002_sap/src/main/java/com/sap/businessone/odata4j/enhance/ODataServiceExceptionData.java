/*
 * Holds one final string and gives it back, unchanged, from toString.
 */
package com.sap.businessone.odata4j.enhance;

/**
 * Text handed to an ODataServiceException as a message argument, e.g.
 * new ODataServiceException(16000, new ODataServiceExceptionData(detail)), so that it fills the
 * error message's placeholder instead of replacing the message.
 */
public class ODataServiceExceptionData {

	private final String data;

	public ODataServiceExceptionData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return data;
	}
}
