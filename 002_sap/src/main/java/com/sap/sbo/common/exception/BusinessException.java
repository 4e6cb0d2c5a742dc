/*
 * Business-rule failures; these never have a cause, only an error code and optional message
 * arguments.
 */
package com.sap.sbo.common.exception;

/**
 * A request the business rules refuse (not permitted, not found, duplicate...).
 */
public class BusinessException extends BaseException {

	private static final long serialVersionUID = -6207361566404196458L;

	public BusinessException(String errorCode) {
		// The null is the cause, and args become an empty array.
		super(errorCode, null);
	}

	public BusinessException(String errorCode, Object... args) {
		super(errorCode, null, args);
	}
}
