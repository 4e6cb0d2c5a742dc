/*
 * Base for the framework's unchecked errors; the error code doubles as the exception message, so
 * getMessage() returns the code, not the resolved text.
 */
package com.sap.sbo.common.exception;

/**
 * Unchecked exception carrying an error code (a key of the error-message files, e.g. "P132S101")
 * and the arguments that fill the message's placeholders.
 */
public abstract class BaseException extends RuntimeException {

	private static final long serialVersionUID = -2474207432137264829L;

	private final String errorCode;
	private final Object[] args;

	protected BaseException(String errorCode, Throwable cause, Object... args) {
		super(errorCode, cause);
		this.errorCode = errorCode;
		// A call with no message arguments stores an empty array.
		this.args = args;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getArgs() {
		return args;
	}
}
