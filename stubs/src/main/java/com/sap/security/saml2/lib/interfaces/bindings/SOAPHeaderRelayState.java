/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the ECP RelayState SOAP header of the PAOS binding.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.interfaces.bindings;

/**
 * Written inside an envelope that declares the soap-env prefix.
 */
public class SOAPHeaderRelayState {

	private final String relayState;

	public SOAPHeaderRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String generate() {
		return "<ecp:RelayState xmlns:ecp=\"urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp\" soap-env:mustUnderstand=\"1\""
				+ " soap-env:actor=\"http://schemas.xmlsoap.org/soap/actor/next\">" + escape(relayState) + "</ecp:RelayState>";
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
