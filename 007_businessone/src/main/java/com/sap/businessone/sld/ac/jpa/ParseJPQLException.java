/*
 * Signals a failure while parsing JPQL; it is unchecked, since QueryFact.findEntityByAlias throws
 * it without a throws clause, and each constructor only forwards to RowAccessControlException,
 * including the message-pattern forms that take arguments.
 */
package com.sap.businessone.sld.ac.jpa;

import com.sap.odataframework.ac.RowAccessControlException;

public class ParseJPQLException extends RowAccessControlException {

	private static final long serialVersionUID = -229540173301895642L;
	
	public ParseJPQLException() {}

	public ParseJPQLException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseJPQLException(String messagePattern, Object... args) {
		super(messagePattern, args);
	}

	public ParseJPQLException(Throwable cause, String messagePattern, Object... args) {
		super(cause, messagePattern, args);
	}

	public ParseJPQLException(String message) {
		super(message);
	}

	public ParseJPQLException(Throwable cause) {
		super(cause);
	}
	
}
