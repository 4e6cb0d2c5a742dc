/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): thrown when an error response is to be sent.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

public class SAML2ErrorResponseException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	public SAML2ErrorResponseException(String message) {
		super(message);
	}
}
