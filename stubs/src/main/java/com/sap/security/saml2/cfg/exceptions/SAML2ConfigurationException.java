/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): thrown on an incomplete or inconsistent configuration.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.exceptions;

public class SAML2ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SAML2ConfigurationException(String message) {
		super(message);
	}
}
