/*
 * Wraps client-side failures as an unchecked exception; its constructors take a message only, a
 * cause only, or both.
 */
package com.sap.businessone.license;

/**
 * A failure on the client side of the licence server connection: data that cannot be encoded,
 * parsed or transported. Unchecked, like the other licence exceptions.
 */
public class LicenseClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LicenseClientException(String message) {
		super(message);
	}

	public LicenseClientException(Throwable cause) {
		super(cause);
	}

	/**
	 * The cause comes first and the message second, the reverse of RuntimeException's own
	 * two-argument constructor.
	 */
	public LicenseClientException(Throwable cause, String message) {
		super(message, cause);
	}
}
