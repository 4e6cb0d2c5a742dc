/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the message taken from an HTTP-Redirect binding request.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.interfaces.bindings;

/**
 * The SAML message (an SAML2AuthRequest for an authentication request, an SAML2LogoutRequest for a
 * logout request, else the message XML) and the relay state.
 */
public class RedirectPayloadDeflate {

	private final Object samlPayload;
	private final String relayState;

	public RedirectPayloadDeflate(Object samlPayload, String relayState) {
		this.samlPayload = samlPayload;
		this.relayState = relayState;
	}

	public Object getSAMLPayload() {
		return samlPayload;
	}

	public String getRelayState() {
		return relayState;
	}
}
