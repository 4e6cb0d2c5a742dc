/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the library's checked exception.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

public class SAML2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public SAML2Exception(String message) {
		super(message);
	}

	public SAML2Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
