/*
 * Unchecked exception that carries an optional message and cause; since it extends
 * RuntimeException, callers need no throws clause or catch block.
 */
package com.sap.businessone.odata4j.config;

public class ODataConfigException extends RuntimeException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when this class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 934488260784380479L;

	public ODataConfigException() {
		super();
	}

	public ODataConfigException(String message) {
		super(message);
	}

	public ODataConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public ODataConfigException(Throwable cause) {
		super(cause);
	}

}
