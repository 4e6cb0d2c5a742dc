/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a logout request (LogoutRequest).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

public class SAML2LogoutRequest {

	private final String xml;

	public SAML2LogoutRequest(String xml) {
		this.xml = xml;
	}

	@Override
	public String toString() {
		return xml;
	}
}
