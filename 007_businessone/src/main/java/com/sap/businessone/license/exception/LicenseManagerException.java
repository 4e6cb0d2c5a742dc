/*
 * Holds the details of a license manager failure, set through overloaded constructors and read
 * back through getters: an error code, a message format with its arguments, a server exception
 * type and the underlying cause. As a RuntimeException it needs no throws clause.
 */
package com.sap.businessone.license.exception;

/**
 * LicenseManagerException class 
 *
 * Base exception thrown by {@code LicenseManager}. It may carry an error code,
 * an error message with format arguments, a server exception type and a cause.
 */
public class LicenseManagerException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	protected LicenseServerException.ServerExceptionType exceptionType;
	protected Object[] args;
	protected String errorMessage;
	/**
	 * Defaults to this exception itself, so getThrowable returns it when no cause was given; only
	 * the two cause-taking constructors replace it.
	 */
	protected Throwable throwable = this;
	protected int errorCode;

	public LicenseManagerException() {
	}

	public LicenseManagerException(int errorCode){
		this.errorCode = errorCode;
	}

	public LicenseManagerException(int errorCode, String errorMessage, Object... args) {
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.args = args;
	}

	public LicenseManagerException(final Throwable cause){
		super(cause);
		this.throwable = cause;
	}

	public LicenseManagerException(final Throwable cause, final String errorMessage, Object... args){
		super(cause);
		this.errorMessage = errorMessage;
		this.args = args;
		this.throwable = cause;
	}


	/**
	 * errorCode is left at 0 by this constructor and by the type-taking one, since only the
	 * int-taking constructors set it.
	 */
	public LicenseManagerException(final String messageFormat, Object... args) {
		this.errorMessage = messageFormat;
		this.args = args;
	}

	public LicenseManagerException(LicenseServerException.ServerExceptionType type,Object... args) {
		this.exceptionType = type;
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

	public int getErrorCode() {
		return errorCode;
	}
	
	
}
