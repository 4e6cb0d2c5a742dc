/*
 * Unchecked system failure, with constructors for every mix of error code, cause and message
 * arguments.
 */
package com.sap.sbo.common.exception;

/**
 * A failure of the system itself (configuration, persistence, reflection), answered with the
 * message of its error code.
 */
public class SystemException extends BaseException {

	private static final long serialVersionUID = 3563373218441785045L;

	public SystemException(String errorCode) {
		super(errorCode, null);
	}

	public SystemException(String errorCode, Object... args) {
		super(errorCode, null, args);
	}

	/**
	 * new SystemException(code, throwable) picks this constructor over the varargs one, so the
	 * throwable becomes the cause, not a message argument.
	 */
	public SystemException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public SystemException(String errorCode, Throwable cause, Object... args) {
		super(errorCode, cause, args);
	}

	/**
	 * No error code of its own; the response falls back to the generic system error.
	 */
	public SystemException(Throwable cause) {
		super(null, cause);
	}
}
