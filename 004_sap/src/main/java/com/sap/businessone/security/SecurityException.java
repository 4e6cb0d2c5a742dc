/*
 * An unchecked exception whose message constructors build the text with String.format, so callers
 * need no throws clause. A literal '%' in the format must be written as "%%".
 */
package com.sap.businessone.security;

public class SecurityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SecurityException() {
		super();
	}

	public SecurityException(Throwable cause) {
		super(cause);
	}

	public SecurityException(Throwable cause, String messageFormat, Object... args) {
		super(String.format(messageFormat, args), cause);
	}

	public SecurityException(String messageFormat, Object... args) {
		super(String.format(messageFormat, args));
	}

}
