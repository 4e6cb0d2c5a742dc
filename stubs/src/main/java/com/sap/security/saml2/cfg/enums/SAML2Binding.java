/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): SAML 2 protocol bindings.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.enums;

public enum SAML2Binding {

	HTTP_POST_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

	private final String uri;

	private SAML2Binding(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}
}
