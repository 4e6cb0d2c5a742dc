/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): an authentication response (Response with an assertion).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

/**
 * The (signed) response XML and the assertion consumer URL it is sent to.
 */
public class SAML2Response {

	private final String xml;
	private final String destination;

	public SAML2Response(String xml, String destination) {
		this.xml = xml;
		this.destination = destination;
	}

	public String generate() {
		return xml;
	}

	public String getDestination() {
		return destination;
	}
}
