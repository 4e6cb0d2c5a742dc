/*
 * Unchecked exception for OData client failures that can carry an optional error code along with
 * the message and the cause.
 */
package com.sap.businessone.odata4j.consumer;

public class ODataClientException extends RuntimeException {
	private static final long serialVersionUID = -4837648382348765634L;
	/**
	 * Set only by the two constructors that take a code, and stays null otherwise.
	 */
	private String errorCode;

	public ODataClientException() {
		super();
	}

	public ODataClientException(Throwable e) {
		super(e);
	}

	public ODataClientException(String msg) {
		super(msg);
	}

	public ODataClientException(String msg, String errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public ODataClientException(String msg, String errorCode, Throwable e) {
		super(msg, e);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
