/*
 * Exception raised by the license client for server-side failures, tagged with a
 * ServerExceptionType and an optional array of extra values whose meaning depends on the type.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.api.LicenseManagerException;

public class LicenseServerException extends LicenseManagerException {
	private static final long serialVersionUID = 1L;

	public static enum ServerExceptionType{
		CorbaError,
		DataCorrupted,
		ExchangeError,
		NotAuthenticated,
		UserNotConnected,
		LicenseError,
		LicenseServerInternalError,
		LicenseFileContentError
	};
	
	private ServerExceptionType exceptionType;
	
	/**
	 * Stored as passed to the varargs constructors, so it is an empty array when a caller gives no
	 * values.
	 */
	private Object[] args;
	
	public LicenseServerException(Throwable cause, ServerExceptionType exceptionType, Object... args) {
		super(cause);
		this.exceptionType = exceptionType;
		this.args = args;
	}
	public LicenseServerException(ServerExceptionType exceptionType, Object... args) {
		super();
		this.exceptionType = exceptionType;
		this.args = args;
	}
	
	
	
	public ServerExceptionType getExceptionType() {
		return exceptionType;
	}
	public Object[] getArgs() {
		return args;
	}
	
	
	
}
