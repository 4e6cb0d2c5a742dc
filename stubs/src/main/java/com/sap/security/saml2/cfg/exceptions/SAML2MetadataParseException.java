/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): thrown when metadata cannot be read.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.exceptions;

public class SAML2MetadataParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public SAML2MetadataParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
