/*
 * Unchecked exception whose message-taking constructors build the text with String.format from a
 * pattern and arguments, optionally keeping the underlying cause.
 */
package com.sap.businessone.sld.sharedFolder.exception;

public class LoginCredentialRequiredException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LoginCredentialRequiredException(Throwable cause) {
		super(cause);
	}

	public LoginCredentialRequiredException(Throwable cause,
			String messageFormat, Object... args) {
		super(String.format(messageFormat, args), cause);
	}

	public LoginCredentialRequiredException(String messageFormat,
			Object... args) {
		super(String.format(messageFormat, args));
	}
}
