/*
 * Checked exception for single sign-on failures that keeps a message format and its arguments
 * apart from the standard exception message, plus the cause when one is given.
 */
package com.sap.businessone.sso.exception;

public class SSOException extends Exception {

	private static final long serialVersionUID = -4211270131645047204L;

	private Object[] args;
	private String errorMessage;
	/**
	 * Defaults to this instance when no cause is passed, so getThrowable returns the exception
	 * itself; the two cause constructors overwrite it with the given cause.
	 */
	private Throwable throwable = this;

	public SSOException() {
	}

	public SSOException(int errorCode, String errorMessage, Object... args) {
		this.errorMessage = errorMessage;
		this.args = args;
	}

	public SSOException(Throwable cause) {
		super(cause);
		throwable = cause;
	}

	public SSOException(Throwable cause, String errorMessage, Object... args) {
		super(cause);
		this.errorMessage = errorMessage;
		this.args = args;
		this.throwable = cause;
	}

	public SSOException(String messageFormat, Object... args) {
		this.errorMessage = messageFormat;
		this.args = args;
	}

	public Object[] getArgs() {
		return args;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Throwable getThrowable() {
		return throwable;
	}

}
