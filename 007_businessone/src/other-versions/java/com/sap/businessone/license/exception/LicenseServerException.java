package com.sap.businessone.license.exception;

/**
 * LicenseServerException class
 * 
 * Any license server business errors will be packaged into
 * {@code LicenseServerException} as list in {@code ServerExceptionType}
 * 
 */
public class LicenseServerException extends LicenseManagerException {

	private static final long serialVersionUID = 1L;

	/**
	 * Server error type, invoked when exception happens in license server
	 */
	public enum ServerExceptionType {
		CorbaError, DataCorrupted, ExchangeError, NotAuthenticated, UserNotConnected, LicenseError, LicenseServerInternalError, LicenseFileContentError
	}

	/**
	 * Constructor with internal throwable for invoking sub exceptions
	 * 
	 * @param cause
	 *            Internal invoked exception
	 * @param type
	 *            LicenseServerException.ServerExceptionType
	 * @param args
	 *            Arguments variables to define a error in server errors
	 */
	public LicenseServerException(final Throwable cause, final ServerExceptionType type, final Object... args) {
		// super(cause) also sets throwable to cause, so getThrowable returns the underlying
		// exception.
		super(cause);
		this.exceptionType = type;
		this.args = args;

	}

	/**
	 * Constructor with a server exception type
	 * 
	 * @param type
	 *            LicenseServerException.ServerExceptionType
	 * @param args
	 *            Arguments variables to define a error in server errors
	 */
	public LicenseServerException(ServerExceptionType type, Object... args) {
		// Without a cause, throwable stays this exception and errorCode stays 0.
		super();
		this.exceptionType = type;
		this.args = args;
	}

	public ServerExceptionType getExceptionType() {
		return exceptionType;
	}

	/**
	 * This returns the same array the constructor stored. For LicenseError, element 0 is the
	 * LICENSE_ERROR.
	 */
	public Object[] getArgs() {
		return args;
	}

	
}
