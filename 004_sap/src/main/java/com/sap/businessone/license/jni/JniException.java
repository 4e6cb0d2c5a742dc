/*
 * Unchecked exception for JNI encryption failures; the format constructors build the message with
 * String.format from the given arguments.
 */
package com.sap.businessone.license.jni;

public class JniException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JniException(Throwable cause) {
		super(cause);
	}
	
	public JniException(Throwable cause, String messageFormat, Object ...args) {
		super(String.format(messageFormat, args), cause);
	}
	
	public JniException(String messageFormat, Object ...args) {
		super(String.format(messageFormat, args));
	}
}
